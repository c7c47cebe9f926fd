<#import "/macros.ftl" as m>
<#assign s = contentSource>
<@m.page title="Content source " + (s.name!s.uid)>
<p><a href="${path?keep_before_last("/")}">All content sources</a></p>
<@m.form action=path method="PUT">
<@m.field "name", "Name", s.name!/>
<@m.field "groups", "Groups (comma separated)", s.groups!/>
<@m.bool "official", "Official", s.official/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path/>
</@m.page>
