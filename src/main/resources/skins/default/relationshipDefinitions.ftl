<#import "/macros.ftl" as m>
<@m.page title="Relationship definitions of " + (contentDefinition.name!contentDefinition.uid)>
<p><a href="${path?keep_before_last("/")}">Content definition</a></p>
<table>
<tr><th>Name</th><th>Type</th><th>To</th></tr>
<#list relationshipDefinitions as rd>
<tr><td><a href="${path}/${rd.uid}">${rd.resolvedName!rd.uid}</a></td><td>${rd.relationshipType!}</td><td>${(rd.contentDefinitionB.name)!}</td></tr>
</#list>
</table>
<@m.pager pager/>
<h2>New relationship definition</h2>
<@m.form action=path>
<@m.select "relationshipType", "Type", ["MULTIPLE", "SINGLE", "SINGLE_WITH_HISTORY", "ASSOCIATION"]/>
<@m.field "cdto", "Uid of the content definition on the B side"/>
<input type="submit" value="Create">
</@m.form>
</@m.page>
