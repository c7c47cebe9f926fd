<#import "/macros.ftl" as m>
<#assign g = propertySheetGroup>
<@m.page title="Property sheet group " + (g.resolvedDefaultName!g.uid)>
<p><a href="${path?keep_before_last("/")}">Back</a> | <a href="${path}/propertySheets">Property sheets</a></p>
<ul><#list propertySheets as s><li><a href="${path}/propertySheets/${s.uid}">${s.name!s.uid}</a></li></#list></ul>
<@m.form action=path method="PUT">
<@m.field "defaultName", "Default sheet name", g.defaultName!/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path/>
</@m.page>
