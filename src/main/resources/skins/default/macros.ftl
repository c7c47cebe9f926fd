<#-- Shared pieces of the default skin. Import with <#import "/macros.ftl" as m>. -->

<#-- The page frame: title, who is signed in, then the body. -->
<#macro page title>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>${title}</title></head>
<body>
<#if user?? && !user.guestUser><p>Signed in as ${user.resolvedNickName!user.username!"?"}</p></#if>
<h1>${title}</h1>
<#nested>
</body>
</html>
</#macro>

<#-- The value of a content item or index entry (text, number, date or lookup) as text; "" for none. -->
<#function text holder>
<#if !(holder??) || !(holder.value??)><#return ""></#if>
<#local v = holder.value>
<#return v?is_date_like?then(v?datetime?string, v?string)>
</#function>

<#macro value holder>${text(holder)}</#macro>

<#-- Links to the pages of a pager; params is the rest of the query string. -->
<#macro pager p="" params="">
<#if p?has_content && (p.pages > 1)>
<p>Page ${p.currentPage} of ${p.pages}:
<#list 1..p.pages as n><#if n == p.currentPage>${n}<#else><a href="?page=${n}<#if params?has_content>&${params}</#if>">${n}</a></#if> </#list>
</p>
</#if>
</#macro>

<#-- A form sent by POST; PUT and DELETE are tunnelled as ?method=PUT / ?method=DELETE. -->
<#macro form action method="POST" multipart=false>
<form method="post" action="${action}<#if method != "POST">${action?contains("?")?then("&", "?")}method=${method}</#if>"<#if multipart> enctype="multipart/form-data"</#if>>
<#nested>
</form>
</#macro>

<#macro field name label value="" type="text">
<label>${label} <input type="${type}" name="${name}" value="${value}"></label><br>
</#macro>

<#macro area name label value="">
<label>${label}<br><textarea name="${name}" rows="5" cols="60">${value}</textarea></label><br>
</#macro>

<#-- A true/false choice, so that a PUT can also switch a flag off. -->
<#macro bool name label value=false>
<label>${label} <select name="${name}"><option value="true"<#if value> selected</#if>>true</option><option value="false"<#if !value> selected</#if>>false</option></select></label><br>
</#macro>

<#-- A choice of enum constants from a label -> constant map, or from a list of constants or names. -->
<#macro select name label choices selected="">
<label>${label} <select name="${name}">
<#if choices?is_hash_ex><#list choices as l, c><option value="${c.name()}"<#if c.name() == selected> selected</#if>>${l}</option></#list>
<#else><#list choices as c><option value="${c}"<#if c == selected> selected</#if>>${c}</option></#list></#if>
</select></label><br>
</#macro>

<#macro delete action label="Delete">
<@form action=action method="DELETE"><input type="submit" value="${label}"></@form>
</#macro>

<#-- The chain of items above the current one. -->
<#macro trail steps>
<#if steps?has_content><p><#list steps as t><@value t.content/><#sep> &gt; </#list></p></#if>
</#macro>

<#-- The constant names of ContentStatus and ReportStatus, for pages whose model has no list. -->
<#assign contentStatuses = ["STUB", "DRAFT", "NEW", "PREVIEW", "PUBLISH", "PUBLISH_ALLOW", "PUBLISH_WATCH", "SUSPENDED", "BLOCK", "SPAM", "TRASH"]>
<#assign reportStatuses = ["NEW", "REFER", "ACCEPTED", "REJECTED", "TRASH"]>
