<#import "/macros.ftl" as m>
<#assign rd = relationshipDefinition>
<@m.page title="Relationship definition " + (rd.resolvedName!rd.uid)>
<p><a href="${path?keep_before_last("/")}">Relationship definitions of ${contentDefinition.name!}</a> |
<a href="${path}/relationshipKinds">Relationship kinds</a> |
<a href="${path}/propertySheetGroups">Property sheet groups</a></p>
<p>${relationshipTypeName}: ${(rd.contentDefinitionA.name)!} to ${(rd.contentDefinitionB.name)!}</p>
<h2>Kinds</h2>
<ul><#list relationshipKinds as k><li><a href="${path}/relationshipKinds/${k.uid}">${k.nameA!} / ${k.nameB!}</a></li></#list></ul>
<h2>Edit</h2>
<@m.form action=path method="PUT">
<@m.field "name", "Name", rd.name!/>
<@m.field "plural", "Plural", rd.plural!/>
<@m.select "relationshipType", "Type", relationshipTypes, (rd.relationshipType.name())!/>
<@m.bool "pathRequired", "Path required", rd.pathRequired/>
<@m.select "ratingType", "Rating type", ["NONE", "OPINIONS_AND_HITS", "OPINIONS_AND_AGE"], (rd.ratingType.name())!/>
<@m.select "opinionType", "Opinion type", ["NONE", "FIXED", "YES_NO", "SELECTION", "OUT_OF_FIVE", "OUT_OF_TEN", "OUT_OF_FIVE_STARS", "OUT_OF_TEN_STARS"], (rd.opinionType.name())!/>
<@m.field "opinionLabel", "Opinion label", rd.opinionLabel!/>
<@m.field "opinionChoices", "Opinion choices", rd.opinionChoices!/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path/>
</@m.page>
