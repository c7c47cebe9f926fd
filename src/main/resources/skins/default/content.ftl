<#import "/macros.ftl" as m>
<#assign r = relationship>
<@m.page title="Content " + (r.contentB.uid)!r.uid>
<p>Status: ${r.status!}</p>
<p><@m.value r.contentB/></p>
<@m.form action=path method="PUT">
<@m.select "status", "Status", m.contentStatuses, (r.status.name())!/>
<@m.area "value", "Value", m.text(r.contentB)/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path, "Move to trash"/>
</@m.page>
