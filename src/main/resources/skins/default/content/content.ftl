<#-- One item: its value, its sections, and the forms to edit, trash, rate and report it. -->
<#import "/macros.ftl" as m>
<#assign item = contentTree>
<@m.page title=(item.contentDefinition.name)!"Home">
<@m.trail trail/>
<#if item.relationship??>
<p><a href="${parentPath?has_content?then(parentPath, "/")}">Up</a></p>
<p><@m.value item.content/>${(item.content.extension.value)!""}<#if (item.content.extension.geoCoded)!false> (${item.content.extension.latitude?c}, ${item.content.extension.longitude?c})</#if></p>
<p>Status: ${item.relationship.status}</p>
</#if>
<#if imageTypes??><p><img src="${path}?view=image" alt=""></p><p><#list imageTypes as t><a href="${path}?view=image&type=${t.key}">${t.name}</a><#sep> | </#list></p></#if>
<#if (item.relationshipDefinition.association)!false>
<#-- an association's own page: its subject's sections are on the subject's page -->
<p><a href="/${item.contentDefinition.varPlural}/${item.relationship.sideB.resolvedPath}">Go to <@m.value item.content/></a></p>
<#else>
<#list item.sections!{} as name, section>
<h2><a href="${section.path}">${(section.relationshipDefinition.resolvedPlural)!name}</a></h2>
<#if section.items??>
<ul><#list section.items as i><li><a href="${i.path}"><@m.value i.content/></a></li><#else><li>None.</li></#list></ul>
<#elseif section.item??>
<p><a href="${section.path}/instance"><@m.value section.item.content/>${(section.item.content.extension.value)!""}</a></p>
</#if>
</#list>
</#if>
<#if nearestSightings??>
<h2>Nearest sightings</h2>
<ul><#list nearestSightings as r><li><a href="${subjectPath!""}/${r.contentA.definition.varPlural}/${r.contentA.uid}"><@m.value r.contentA/></a> (${(r.contentB.extension.value)!""})</li><#else><li>None near.</li></#list></ul>
</#if>
<#-- the root content (no relationship) has only its sections -->
<#if item.relationship??>
<#if (permissions.allowModify)!false>
<h2>Edit</h2>
<@m.form action=path method="PUT">
<@m.select "status", "Status", ContentStatus, (item.relationship.status.name())!""/>
<#if item.relationshipDefinition.association>
<label>Kind <select name="relationshipKind"><#list item.relationshipDefinition.relationshipKinds as k><option<#if ((item.relationship.relationshipKind.nameB)!"") == k.nameB> selected</#if>>${k.nameB}</option></#list></select></label><br>
<#else>
<@m.field "path", "Path", (item.relationship.path)!""/>
<@m.area "value", "Value", m.text(item.content)/>
</#if>
<input type="submit" value="Save">
</@m.form>
<#if imageTypes??>
<@m.form action=path method="PUT" multipart=true>
<label>New image <input type="file" name="file"></label><br>
<@m.bool "acceptTsAndCs", "I accept the terms and conditions"/>
<input type="submit" value="Upload">
</@m.form>
</#if>
</#if>
<#if (permissions.allowRemove)!false>
<#if imageTypes??><#list imageTypes as t><@m.delete path + "?type=" + t.key, "Delete the " + t.name + " image"/></#list>
<#else><@m.delete path, "Move to trash"/></#if>
</#if>
<#if ((permissions.allowOpinion)!false) && item.relationshipDefinition.opinionType.name() != "NONE">
<h2>Your opinion</h2>
<@m.form action=path + "/opinions">
<@m.field "opinion", "Opinion (" + item.relationshipDefinition.opinionType.name() + "; -100 out of date, -101 inaccurate)"/>
<input type="submit" value="Send">
</@m.form>
</#if>
<#if item.contentDefinition.acceptReports && !((item.relationship.source.official)!false)>
<h2>Report this</h2>
<@m.form action=path + "/reports">
<@m.field "name", "Your name"/>
<@m.field "email", "Your email"/>
<@m.field "reason", "Reason"/>
<@m.area "details", "Details"/>
<@m.bool "optIn", "Keep me informed"/>
<input type="submit" value="Report">
</@m.form>
</#if>
<p><a href="${path}/properties">Properties</a> | <a href="${path}?view=rss">RSS</a></p>
</#if>
</@m.page>
