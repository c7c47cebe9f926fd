<#-- A collection: the items of one relationship definition under the current content. -->
<#import "/macros.ftl" as m>
<@m.page title=(section.relationshipDefinition.resolvedPlural)!"Items">
<@m.trail trail/>
<p><a href="${parentPath?has_content?then(parentPath, "/")}">Up</a></p>
<#if feedback??><p>Feedback: <#list feedback as k, v>${k}=${v!}<#sep>, </#list></p></#if>
<ul>
<#list section.items as item>
<li><a href="${item.path}"><@m.value item.content/></a> (${item.relationship.status})<#if (section.highlight!"") == item.content.uid> [highlighted]</#if></li>
<#else>
<li>No items.</li>
</#list>
</ul>
<@m.pager section.pager!/>
<#if searchResults??>
<h2>Search results for "${searchResults.searchString!}"</h2>
<ul><#list searchResults.items as item><li><a href="${item.path}"><@m.value item.content/></a></li></#list></ul>
</#if>
<#if (section.permissions.allowCreate)!false>
<h2>Add</h2>
<#if imageCount??>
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
