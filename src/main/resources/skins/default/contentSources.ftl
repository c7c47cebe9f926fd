<#import "/macros.ftl" as m>
<@m.page title="Content sources">
<table>
<tr><th>Name</th><th>Groups</th><th>Official</th></tr>
<#list contentSources as s><tr><td><a href="${path}/${s.uid}">${s.name!s.uid}</a></td><td>${s.groups!}</td><td>${s.official}</td></tr></#list>
</table>
<@m.pager pager/>
<h2>New content source</h2>
<@m.form action=path>
<@m.field "name", "Name"/>
<@m.field "groups", "Groups (comma separated)"/>
<@m.bool "official", "Official"/>
<input type="submit" value="Create">
</@m.form>
</@m.page>
