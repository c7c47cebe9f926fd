<#import "/macros.ftl" as m>
<@m.page title="Relationship kinds">
<p><a href="${path?keep_before_last("/")}">Relationship definition</a></p>
<table>
<tr><th>Name A</th><th>Category A</th><th>Name B</th><th>Category B</th><th>Default</th></tr>
<#list relationshipKinds as k>
<tr><td><a href="${path}/${k.uid}">${k.nameA!k.uid}</a></td><td>${k.categoryA!}</td><td>${k.nameB!}</td><td>${k.categoryB!}</td><td>${k.defaultKind}</td></tr>
</#list>
</table>
<h2>New relationship kind</h2>
<@m.form action=path>
<@m.field "nameA", "Name A"/>
<@m.field "categoryA", "Category A"/>
<@m.field "nameB", "Name B"/>
<@m.field "categoryB", "Category B"/>
<@m.bool "default", "Default"/>
<input type="submit" value="Create">
</@m.form>
</@m.page>
