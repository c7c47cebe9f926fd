<#-- The directory of the subjects of one root definition, with a search. -->
<#import "/macros.ftl" as m>
<@m.page title=(relationshipDefinition.resolvedPlural)!"Directory">
<form method="get" action="${path}">
<input type="text" name="search" value="${query.search!}">
<select name="sortBy"><#list ["value", "created", "rating", "opinionScore", "opinionCount"] as s><option<#if query.sortBys?seq_contains(s)> selected</#if>>${s}</option></#list></select>
<select name="sortOrder"><#list ["ASC", "DESC"] as o><option<#if (query.sortOrders?has_content && query.sortOrders[0]?string == o)> selected</#if>>${o}</option></#list></select>
<input type="submit" value="Search">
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
