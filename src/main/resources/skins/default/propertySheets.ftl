<#import "/macros.ftl" as m>
<@m.page title="Property sheets of " + (propertySheetGroup.resolvedDefaultName)!"">
<p><a href="${path?keep_before_last("/")}">Property sheet group</a></p>
<table>
<tr><th>Name</th><th>Value</th></tr>
<#list propertySheets as s><tr><td><a href="${path}/${s.uid}">${s.name!s.uid}</a></td><td><pre>${s.value!}</pre></td></tr></#list>
</table>
<@m.pager pager/>
<h2>New property sheet</h2>
<@m.form action=path>
<@m.field "name", "Name (the view)"/>
<@m.area "val", "Properties (name=value lines)"/>
<input type="submit" value="Create">
</@m.form>
</@m.page>
