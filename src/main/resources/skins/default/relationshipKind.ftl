<#import "/macros.ftl" as m>
<#assign k = relationshipKind>
<@m.page title="Relationship kind " + (k.nameA!k.uid)>
<p><a href="${path?keep_before_last("/")}">Relationship kinds</a> of ${relationshipDefinition.resolvedName!} (${contentDefinition.name!})</p>
<@m.form action=path method="PUT">
<@m.field "rknameA", "Name A", k.nameA!/>
<@m.field "rkcategoryA", "Category A", k.categoryA!/>
<@m.field "rknameB", "Name B", k.nameB!/>
<@m.field "rkcategoryB", "Category B", k.categoryB!/>
<@m.bool "rkdefault", "Default", k.defaultKind/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path/>
</@m.page>
