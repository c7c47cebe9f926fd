<#import "/macros.ftl" as m>
<@m.page title="Words">
<table>
<tr><th>Word</th><th>Type</th><th>Replace with</th><th>Stem</th><th>Enabled</th></tr>
<#list words as w><tr><td><a href="${path}/${w.uid}">${w.word!w.uid}</a></td><td>${w.wordType!}</td><td>${w.replaceString!}</td><td>${w.stem}</td><td>${w.enabled}</td></tr></#list>
</table>
<@m.pager pager/>
<h2>New word</h2>
<@m.form action=path>
<@m.field "word", "Word"/>
<@m.select "wordType", "Type", wordTypes/>
<@m.field "exceptions", "Exceptions (comma separated)"/>
<@m.field "replaceString", "Replace with"/>
<@m.bool "stem", "Stem"/>
<@m.bool "enabled", "Enabled", true/>
<input type="submit" value="Create">
</@m.form>
</@m.page>
