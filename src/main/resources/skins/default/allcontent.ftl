<#-- Moderation: all relationships through the filter, with a bulk status change. -->
<#import "/macros.ftl" as m>
<#assign admin = path?keep_before_last("/")>
<@m.page title="All content">
<form method="get" action="${path}">
<input type="hidden" name="submit" value="filter">
<label>Definition <select name="contentDefinitionUid"><option value="any">any</option>
<#list contentDefs as cd><option value="${cd.uid}"<#if cd.uid == (filter.contentDefinitionUid!"")> selected</#if>>${cd.name!cd.uid}</option></#list>
</select></label><br>
<#list ["block", "draft", "inherit", "newContent", "preview", "publish", "publishAllow", "publishWatch", "spam", "suspended", "trash", "stub", "reportAccepted", "reportNew", "reportRejected", "reportReferred"] as f>
<label><input type="checkbox" name="${f}"<#if filter[f]!false> checked</#if>> ${f}</label>
</#list><br>
<@m.field "nickname", "Nickname", filter.nickName!/>
<@m.field "ip", "IP address", filter.ipAddress!/>
<input type="submit" value="Filter">
</form>
<form method="get" action="${path}">
<input type="hidden" name="pagersubmit" value="sort">
<label>Sort by <select name="relationshipSortBy"><#list ["r.created", "r.modified", "r.status", "r.reportCount"] as s><option value="${s}"<#if s == filter.sortBy> selected</#if>>${s}</option></#list></select></label>
<label><select name="relationshipSortOrder"><#list ["DESC", "ASC"] as o><option value="${o}"<#if o == filter.sortOrder.name()> selected</#if>>${o}</option></#list></select></label>
<input type="submit" value="Sort">
</form>
<table>
<tr><th>Content</th><th>Definition</th><th>Status</th><th>Report</th></tr>
<#list results as row>
<#if row?is_sequence><#assign r = row[0] report = row[1]><#else><#assign r = row report = ""></#if>
<tr><td><a href="${admin}/relationships/${r.uid}">${m.text(r.contentB)?has_content?then(m.text(r.contentB), r.contentB.uid)}</a></td><td>${(r.definition.resolvedName)!}</td><td>${r.status!}</td>
<td><#if report?has_content><a href="${admin}/relationships/${r.uid}/reports/${report.uid}">${report.status!}</a></#if></td></tr>
</#list>
</table>
<@m.pager pager/>
<h2>Change the status of the filtered content</h2>
<@m.form action=path>
<label>Which <select name="relationshipPage_ALL"><option value="PAGE">this page</option><option value="ALL">all pages</option></select></label><br>
<@m.select "relationshipStatus_ALL", "New status", m.contentStatuses/>
<input type="submit" value="Change">
</@m.form>
</@m.page>
