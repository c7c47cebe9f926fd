<#-- The A-Z index of the subjects of one definition. -->
<#import "/macros.ftl" as m>
<@m.page title=(relationshipDefinition.resolvedPlural)!"Subjects">
<#assign sort = "sortBy=" + query.sortBy + "&sortOrder=" + query.sortOrder>
<p><#list ["A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"] as l><#if l == letter>${l}<#else><a href="?letter=${l}&${sort}">${l}</a></#if> </#list> <a href="?letter=&${sort}">All</a></p>
<p>Sort: <a href="?letter=${letter}&sortBy=value&sortOrder=ASC">A-Z</a> | <a href="?letter=${letter}&sortBy=value&sortOrder=DESC">Z-A</a> | <a href="?letter=&sortBy=rating&sortOrder=DESC">Top rated</a></p>
<ul>
<#list entries as e>
<li><a href="${e.fullPath}"><@m.value e/></a> (${e.status!})</li>
<#else>
<li>None under ${letter}.</li>
</#list>
</ul>
<@m.pager pager, "letter=" + letter + "&" + sort/>
<#if (permissions.allowCreate)!false>
<h2>Add</h2>
<@m.form action=path>
<@m.field "name", "Name"/>
<#if !(user.standardUser)!false><@m.field "nickName", "Your nickname"/><@m.field "location", "Your location"/></#if>
<input type="submit" value="Add">
</@m.form>
</#if>
</@m.page>
