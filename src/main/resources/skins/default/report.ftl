<#import "/macros.ftl" as m>
<@m.page title="Report " + report.uid>
<p>On <a href="${path?keep_before("/reports/")}"><@m.value relationship.contentB/></a> (${relationship.status!})</p>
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
<#-- as a status change, so the browser comes back to this page (a DELETE goes to the page above, which has no route) -->
<@m.form action=path method="PUT"><input type="hidden" name="status" value="TRASH"><input type="submit" value="Move to trash"></@m.form>
</@m.page>
