<#import "/macros.ftl" as m>
<#assign r = relationship>
<@m.page title="Relationship " + r.uid>
<table>
<tr><th>Definition</th><td>${(r.definition.resolvedName)!}</td></tr>
<tr><th>From</th><td><@m.value r.contentA/></td></tr>
<tr><th>To</th><td><@m.value r.contentB/></td></tr>
<tr><th>Path</th><td>${r.path!}</td></tr>
<tr><th>Status</th><td>${r.status!}</td></tr>
<tr><th>Reports</th><td>${r.reportCount!0}</td></tr>
<tr><th>Created by</th><td>${(r.createdBy.resolvedNickName)!}</td></tr>
</table>
<@m.form action=path method="PUT">
<@m.select "status", "Status", m.contentStatuses, (r.status.name())!/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path, "Move to trash"/>
</@m.page>
