<#import "/macros.ftl" as m>
<#assign s = propertySheet>
<@m.page title="Property sheet " + (s.name!s.uid)>
<p><a href="${path?keep_before_last("/")}">Property sheets of ${(propertySheetGroup.resolvedDefaultName)!}</a></p>
<@m.form action=path method="PUT">
<@m.field "name", "Name (the view)", s.name!/>
<@m.area "val", "Properties (name=value lines)", s.value!/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path/>
</@m.page>
