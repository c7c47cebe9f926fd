<#-- One item: its value, its sections, and the forms to edit, trash, rate and report it. -->
<#import "/macros.ftl" as m>
<#assign item = contentTree>
<@m.page title=(item.contentDefinition.name)!"Item">
<@m.trail trail/>
<p><a href="${parentPath?has_content?then(parentPath, "/")}">Up</a></p>
<p><@m.value item.content/></p>
<p>Status: ${(item.relationship.status)!}</p>
<#if imageTypes??><p><#list imageTypes as t><a href="${path}?view=image&type=${t.key}">${t.name}</a><#sep> | </#list></p></#if>
<#list item.sections!{} as name, section>
<h2><a href="${section.path}">${(section.relationshipDefinition.resolvedPlural)!name}</a></h2>
<#if section.items??>
<ul><#list section.items as i><li><a href="${i.path}"><@m.value i.content/></a></li><#else><li>None.</li></#list></ul>
<#elseif section.item??>
<p><a href="${section.item.path}"><@m.value section.item.content/></a></p>
</#if>
</#list>
<#if nearestSightings??>
<h2>Nearest sightings</h2>
<ul><#list nearestSightings as r><li><@m.value r.contentB/></li></#list></ul>
</#if>
<#if (permissions.allowModify)!false>
<h2>Edit</h2>
<@m.form action=path method="PUT">
<@m.select "status", "Status", ContentStatus, (item.relationship.status.name())!""/>
<@m.field "path", "Path", (item.relationship.path)!""/>
<@m.area "value", "Value", m.text(item.content)/>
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
<#if (permissions.allowOpinion)!false>
<h2>Your opinion</h2>
<@m.form action=path + "/opinions">
<@m.field "opinion", "Opinion (a number)"/>
<input type="submit" value="Send">
</@m.form>
</#if>
<h2>Report this</h2>
<@m.form action=path + "/reports">
<@m.field "name", "Your name"/>
<@m.field "email", "Your email"/>
<@m.field "reason", "Reason"/>
<@m.area "details", "Details"/>
<@m.bool "optIn", "Keep me informed"/>
<input type="submit" value="Report">
</@m.form>
<p><a href="${path}/properties">Properties</a> | <a href="${path}?view=rss">RSS</a></p>
</@m.page>
