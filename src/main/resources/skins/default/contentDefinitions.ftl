<#import "/macros.ftl" as m>
<@m.page title="Content definitions">
<table>
<tr><th>Name</th><th>Plural</th><th>Type</th><th>Subject</th></tr>
<#list contentDefinitions as cd>
<tr><td><a href="${path}/${cd.uid}">${cd.name!cd.uid}</a></td><td>${cd.plural!}</td><td>${cd.contentType!}</td><td>${cd.subject}</td></tr>
</#list>
</table>
<@m.pager pager/>
<h2>New content definition</h2>
<@m.form action=path>
<@m.field "name", "Name"/>
<@m.field "plural", "Plural"/>
<@m.select "contentType", "Type", contentTypes/>
<input type="submit" value="Create">
</@m.form>
</@m.page>
