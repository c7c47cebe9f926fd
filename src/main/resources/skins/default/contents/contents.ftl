<#-- A collection: the items of one relationship definition under the current content. -->
<#import "/macros.ftl" as m>
<#-- a choice of the association's kinds, by the name they have for the item added -->
<#macro kind name><#local kinds = section.relationshipDefinition.relationshipKinds><#if kinds?has_content><label>Kind <select name="${name}"><#list kinds as k><option>${k.nameB}</option></#list></select></label><br></#if></#macro>
<@m.page title=(section.relationshipDefinition.resolvedPlural)!"Items">
<@m.trail trail/>
<p><a href="${parentPath?has_content?then(parentPath, "/")}">Up</a></p>
<#if feedback??><p>Feedback: <#list feedback as k, v>${k}=${v!}<#sep>, </#list></p></#if>
<ul>
<#list section.items as item>
<li><a href="${section.relationshipDefinition.single?then(section.path + "/instance", item.path)}"><@m.value item.content/>${(item.content.extension.value)!""}</a> (${item.relationship.status}<#if section.relationshipDefinition.association>, <a href="${section.path}/${item.relationshipSide.resolvedPath}">${(item.relationship.relationshipKind.nameB)!"association"}</a></#if>)<#if (section.highlight!"") == item.content.uid> [highlighted]</#if></li>
<#else>
<li>No items.</li>
</#list>
</ul>
<@m.pager section.pager!/>
<#if subject?? && section.contentDefinition.varName == "sighting">
<form method="post" action="${section.path}?view=search">
<@m.field "searchStr", "Near (place)"/><@m.field "latitude", "Latitude"/><@m.field "longitude", "Longitude"/>
<input type="submit" value="Search">
</form>
</#if>
<#if searchResults??>
<h2>Search results for "${searchResults.searchString!}"</h2>
<ul><#list searchResults.items as item><li><a href="${item.path}"><@m.value item.content/></a></li></#list></ul>
</#if>
<#if (section.permissions.allowCreate)!false>
<h2>Add</h2>
<#if section.relationshipDefinition.association>
<@m.form action=section.path>
<@m.field "suggestedName", "New: name"/>
<#if section.relationshipDefinition.relationshipKinds?has_content><@m.field "suggestedRelationshipKindCategory", "Category"/></#if>
<@m.area "suggestedSummary", "Summary"/>
<@kind "suggestedRelationshipKindNew"/>
<input type="submit" value="Add new">
</@m.form>
<@m.form action=section.path>
<@m.field "suggestedContentUid", "Existing: content uid"/>
<@kind "suggestedRelationshipKind"/>
<input type="submit" value="Add existing">
</@m.form>
<#elseif (section.contentDefinition.extensionClassName!"")?ends_with("ImageContent")>
<@m.form action=section.path multipart=true>
<label>File <input type="file" name="file"></label><br>
<@m.field "description", "Description"/>
<@m.bool "acceptTsAndCs", "I accept the terms and conditions"/>
<input type="submit" value="Upload">
</@m.form>
<#else>
<@m.form action=section.path>
<@m.field "name", "Name"/>
<@m.area "value", "Value"/>
<@m.field "path", "Path (optional)"/>
<#if !(user.standardUser)!false><@m.field "nickName", "Your nickname"/><@m.field "location", "Your location"/></#if>
<input type="submit" value="Add">
</@m.form>
</#if>
</#if>
<p><a href="${section.path}?view=rss">RSS</a></p>
</@m.page>
