<#import "/macros.ftl" as m>
<@m.page title="Image types">
<table>
<tr><th>Name</th><th>Key</th><th>Width</th><th>Height</th><th>Default</th><th>Original</th></tr>
<#list imageTypes as t><tr><td><a href="${path}/${t.uid}">${t.name!t.uid}</a></td><td>${t.key!}</td><td>${t.width}</td><td>${t.height}</td><td>${t.default}</td><td>${t.original}</td></tr></#list>
</table>
<@m.pager pager/>
<h2>New image type</h2>
<@m.form action=path>
<@m.field "name", "Name"/>
<@m.field "key", "Key"/>
<@m.field "width", "Width"/>
<@m.field "height", "Height"/>
<@m.bool "default", "Default"/>
<@m.bool "original", "Original"/>
<input type="submit" value="Create">
</@m.form>
</@m.page>
