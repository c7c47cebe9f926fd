<#-- The display properties of one item for one view, and a form to set its own. -->
<#import "/macros.ftl" as m>
<@m.page title="Properties (" + view + ")">
<p><a href="${path?keep_before_last("/")}">Back</a></p>
<table>
<tr><th>Name</th><th>Value</th></tr>
<#list propertiesHolder.stringPropertyNames()?sort as k><tr><td>${k}</td><td>${propertiesHolder.getProperty(k)!}</td></tr></#list>
</table>
<h2>Set properties</h2>
<@m.form action=path>
<input type="hidden" name="view" value="${view}">
<#list 0..4 as i>
<input type="text" name="propertyName${i}"> = <input type="text" name="propertyValue${i}"><br>
</#list>
<input type="submit" value="Save">
</@m.form>
</@m.page>
