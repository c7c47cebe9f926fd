<#import "/macros.ftl" as m>
<#assign r = relationship>
<@m.page title="Relationship " + r.uid>
<table>
<tr><th>Definition</th><td>${(r.definition.resolvedName)!}</td></tr>
<tr><th>From</th><td><@m.value r.contentA/></td></tr>
<tr><th>To</th><td><@m.value r.contentB/> (${r.contentB.uid}<#if (r.contentB.definition.extensionClassName!"")?ends_with("ImageContent")>, <a href="${path?keep_before("/relationships/")}/images/${r.contentB.uid}/original">image</a></#if>)</td></tr>
<tr><th>Path</th><td>${r.path!}</td></tr>
<tr><th>Status</th><td>${r.status!}</td></tr>
<tr><th>Reports</th><td>${r.reportCount!0}</td></tr>
<tr><th>Created by</th><td>${(r.createdBy.resolvedNickName)!}</td></tr>
</table>
<@m.form action=path method="PUT">
<@m.select "status", "Status", m.contentStatuses, (r.status.name())!/>
<input type="submit" value="Save">
</@m.form>
<#-- as a status change, so the browser comes back to this page (a DELETE goes to the page above, which has no route) -->
<@m.form action=path method="PUT"><input type="hidden" name="status" value="TRASH"><input type="submit" value="Move to trash"></@m.form>
</@m.page>
