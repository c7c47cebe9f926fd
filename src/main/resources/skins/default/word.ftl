<#import "/macros.ftl" as m>
<@m.page title="Word " + (word.word!word.uid)>
<p><a href="${path?keep_before_last("/")}">All words</a></p>
<@m.form action=path method="PUT">
<@m.field "word", "Word", word.word!/>
<@m.field "wordType", "Type (constant name)", (word.wordType.name())!/>
<@m.field "exceptions", "Exceptions (comma separated)", word.exceptions!/>
<@m.field "replaceString", "Replace with", word.replaceString!/>
<@m.bool "stem", "Stem", word.stem/>
<@m.bool "enabled", "Enabled", word.enabled/>
<input type="submit" value="Save">
</@m.form>
<@m.delete path/>
</@m.page>
