<#import "/macros.ftl" as m>
<@m.page title="Report " + report.uid>
<p>On <@m.value relationship.contentB/> (${relationship.status!})</p>
<table>
<tr><th>Reporter</th><td>${report.reporterName!} &lt;${report.reporterEmail!}&gt;</td></tr>
<tr><th>Reasons</th><td>${report.reasons!}</td></tr>
<tr><th>Details</th><td>${report.details!}</td></tr>
<tr><th>Keep informed</th><td>${report.optIn}</td></tr>
<tr><th>Status</th><td>${report.status!}</td></tr>
</table>
<@m.form action=path method="PUT">
<@m.select "status", "Status", m.reportStatuses, (report.status.name())!/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path, "Move to trash"/>
</@m.page>
