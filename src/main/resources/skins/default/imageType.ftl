<#import "/macros.ftl" as m>
<#assign t = imageType>
<@m.page title="Image type " + (t.name!t.uid)>
<p><a href="${path?keep_before_last("/")}">All image types</a></p>
<@m.form action=path method="PUT">
<@m.field "name", "Name", t.name!/>
<@m.field "key", "Key", t.key!/>
<@m.field "width", "Width", t.width?c/>
<@m.field "height", "Height", t.height?c/>
<@m.bool "default", "Default", t.default/>
<@m.bool "original", "Original", t.original/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path/>
</@m.page>
