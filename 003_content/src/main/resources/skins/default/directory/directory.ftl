<#-- The directory of the subjects of one root definition, with a search. -->
<#import "/macros.ftl" as m>
<@m.page title=(relationshipDefinition.resolvedPlural)!"Directory">
<form method="get" action="${path}">
<input type="text" name="search" value="${query.search!}"> <input type="submit" value="Search">
</form>
<ul>
<#list entries as e>
<li><a href="${e.fullPath}"><@m.value e/></a> (${e.status!})</li>
<#else>
<li>Nothing found.</li>
</#list>
</ul>
<@m.pager pager, query.parameters!""/>
<p><a href="${path}?view=rss">The latest additions (RSS)</a></p>
</@m.page>
