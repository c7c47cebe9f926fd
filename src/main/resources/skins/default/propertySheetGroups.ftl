<#import "/macros.ftl" as m>
<@m.page title="Property sheet group of " + (relationshipDefinition.resolvedName)!(contentDefinition.name!"")>
<p><a href="${path?keep_before_last("/")}">Back</a></p>
<ul>
<#list propertySheetGroups as g><#if g??><li><a href="${path}/${g.uid}">${g.resolvedDefaultName!g.uid}</a></li><#else><li>No group yet.</li></#if></#list>
</ul>
<@m.pager pager/>
<h2>New group (replaces the current one)</h2>
<@m.form action=path>
<@m.field "defaultName", "Default sheet name"/>
<input type="submit" value="Create">
</@m.form>
</@m.page>
