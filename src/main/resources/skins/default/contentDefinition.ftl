<#import "/macros.ftl" as m>
<#assign cd = contentDefinition>
<@m.page title="Content definition " + (cd.name!cd.uid)>
<p><a href="${path?keep_before_last("/")}">All content definitions</a> |
<a href="${path}/relationshipDefinitions">Relationship definitions</a> |
<a href="${path}/propertySheetGroups">Property sheet groups</a></p>
<h2>Relationships from here (B side)</h2>
<ul><#list bRelationships as rd><li><a href="${path}/relationshipDefinitions/${rd.uid}">${rd.resolvedName!rd.uid}</a> (${rd.relationshipType!}) to ${(rd.contentDefinitionB.name)!}</li></#list></ul>
<h2>Relationships to here (A side)</h2>
<ul><#list aRelationships as rd><li><a href="${path?keep_before_last("/")}/${rd.contentDefinitionA.uid}/relationshipDefinitions/${rd.uid}">${rd.resolvedName!rd.uid}</a> from ${(rd.contentDefinitionA.name)!}</li></#list></ul>
<h2>Edit</h2>
<@m.form action=path method="PUT">
<@m.field "name", "Name", cd.name!/>
<@m.field "plural", "Plural", cd.plural!/>
<@m.select "contentType", "Type", ["UNSPECIFIED", "TEXT_SHORT", "TEXT_LONG", "DATE", "NUMBER", "TIME", "EXTENSION", "LOOKUP"], (cd.contentType.name())!/>
<@m.select "useLookup", "Lookup key type", ["UNSPECIFIED", "TEXT_SHORT", "TEXT_LONG", "DATE", "NUMBER", "TIME", "EXTENSION", "LOOKUP"], (cd.lookupKeyType.name())!/>
<@m.area "lookup", "Lookup", cd.getLookup()!/>
<@m.field "extensionClassName", "Extension class", cd.extensionClassName!/>
<@m.field "converterClassName", "Converter class", cd.converterClassName!/>
<@m.bool "subject", "Subject", cd.subject/>
<@m.field "propertySheetGroup", "Property sheet group uid", (cd.propertySheetGroup.uid)!/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path/>
</@m.page>
