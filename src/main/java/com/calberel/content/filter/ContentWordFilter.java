/*
 * Checks and rewrites content text against the environment's enabled word lists, fetched from
 * WordService on every call. The contains methods join the long text, the short text and the
 * location value or image converter fields into one string, and return true on the first word
 * whose pattern finds a match. The replace methods apply every word in turn to the short text, the
 * long text and each location address field, changing the content in place. Exception strings
 * listed on a word are shielded from replacement by swapping them for placeholders and restoring
 * them afterwards.
 */
package com.calberel.content.filter;

import com.calberel.content.Content;
import com.calberel.content.ImageContent;
import com.calberel.content.LocationContent;
import com.calberel.content.Word;
import com.calberel.content.WordService;
import com.calberel.content.util.DefaultContentConverter;
import com.calberel.kiwi.Environment;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("contentWordFilter")
@Scope(ScopeType.EVENT)
public class ContentWordFilter {

    private static Logger log = Logger.getLogger(ContentWordFilter.class);

    @In(create = true)
    WordService wordService;
    /**
     * Injected from the Seam context and required to be there; every list lookup is limited to
     * this environment.
     */
    @In
    private Environment environment;


    public boolean containsBlockedSwearing(Content content) {
        log.debug("containsSwearing(content) " + content.toString());
        return contains(content, wordService.getEnabledBlockedSwearWords(environment));
    }


    public boolean containsReplaceSwearing(Content content) {
        log.debug("containsReplaceSwearing(content)" + content.toString());
        return contains(content, wordService.getEnabledReplaceSwearWords(environment));
    }

    public boolean containsSpamWords(Content content) {
        log.debug("containsSpamWords(content) " + content.toString());
        return contains(content, wordService.getEnabledSpamWords(environment));
    }

    public boolean containsWatchWords(Content content) {
        log.debug("containsWatchWords(content) " + content.toString());
        return contains(content, wordService.getEnabledWatchWords(environment));
    }

    public void replaceSwearing(Content content) {
        log.debug("replaceSwearing(content) " + content.toString());
        replaceWords(content, wordService.getEnabledReplaceSwearWords(environment));
    }

    public void replaceSpamWords(Content content) {
        log.debug("replaceSpamWords(content) " + content.toString());
        replaceWords(content, wordService.getEnabledSpamWords(environment));
    }

    public void replaceWatchWords(Content content) {
        log.debug("replaceWatchWords(content) " + content.toString());
        replaceWords(content, wordService.getEnabledWatchWords(environment));
    }

    /**
     * Words are applied one after another, so each replacement sees the text left by the ones
     * before it.
     */
    private void replaceWords(Content content, List<Word> wordList) {
        for (Word word : wordList) {
            content.setValueTextShort(doReplace(content.getValueTextShort(), word));
            content.setValueTextLong(doReplace(content.getValueTextLong(), word));
            if (null != content.getExtension() && content.getExtension() instanceof LocationContent) {
                LocationContent lc = (LocationContent) content.getExtension();
                lc.setAddressLine1(doReplace(lc.getAddressLine1(), word));
                lc.setAddressLine2(doReplace(lc.getAddressLine2(), word));
                lc.setAddressLine3(doReplace(lc.getAddressLine3(), word));
                lc.setCity(doReplace(lc.getCity(), word));
                lc.setCountry(doReplace(lc.getCountry(), word));
                lc.setPostcode(doReplace(lc.getPostcode(), word));
                lc.setRegion(doReplace(lc.getRegion(), word));
                lc.setTown(doReplace(lc.getTown(), word));
                content.setExtension(lc);
            }
        }
    }

    private String doReplace(String text, Word wordToReplace) {
        String ret = text;
        // Null or empty text comes back as "", so after replacement null fields become empty
        // strings.
        if (null == text) {
            return "";
        }
        if (text.isEmpty()) {
            return "";
        }
        if (null == wordToReplace) {
            return text;
        }
        String exceptions[] = null;
        // A comma-separated list such as "alpha,beta" gives two entries; text with no comma gives
        // one entry. Each entry is trimmed and blank entries are skipped.
        if (wordToReplace.getExceptions().contains(",")) {
            exceptions = wordToReplace.getExceptions().split(",");
        } else {
            exceptions = new String[]{wordToReplace.getExceptions()};
        }
        for (int i = 0; i < exceptions.length; i++) {
            //temporarily replace exception string to prevent multiple replacements
            if (!"".equals(exceptions[i].trim())) {
                // Example: with exceptions "alpha,beta", a match of alpha becomes <=<=0=>=> and
                // beta becomes <=<=1=>=>, so the word pattern cannot match inside them.
                ret = replace(ret, exceptions[i].trim(), "<=<=" + i + "=>=>");
            }
        }
        Matcher matcher = wordToReplace.getPattern().matcher(ret);
        // Groups 1 and 4 are kept around the replace string and groups 2 and 3 are dropped, so
        // every word pattern needs at least four capturing groups. The replace string is read as a
        // replacement template.
        ret = matcher.replaceAll("$1" + wordToReplace.getReplaceString() + "$4");
        for (int i = 0; i < exceptions.length; i++) {
            //restore the exception strings
            if (!"".equals(exceptions[i].trim())) {
                // The same index maps each placeholder back to its trimmed exception. Matching was
                // case-insensitive, so "Alpha" in the text comes back as "alpha".
                ret = replace(ret, "<=<=" + i + "=>=>", exceptions[i].trim());
            }
        }
        return ret;
    }

    private String replace(String str, String pattern, String replace) {
        // The pattern argument is compiled as a case-insensitive regular expression.
        Pattern pat = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pat.matcher(str);
        return matcher.replaceAll(replace);
    }

    private boolean contains(Content content, List<Word> wordList) {
        StringBuilder contentText = new StringBuilder();
        // StringBuilder appends a null field as the text "null".
        contentText.append(content.getValueTextLong());
        contentText.append(" ");
        contentText.append(content.getValueTextShort());
        contentText.append(" ");
        if (null != content.getExtension() && content.getExtension() instanceof LocationContent) {
            LocationContent lc = (LocationContent) content.getExtension();
            contentText.append(lc.getValue());
        }
        if (null != content.getExtension() && content.getExtension() instanceof ImageContent) {
            // An ImageContent extension requires the content's converter to be a
            // DefaultContentConverter; any other converter type throws ClassCastException.
            DefaultContentConverter converter = (DefaultContentConverter) content.getConverter();
            contentText.append(converter.getDescription());
            contentText.append(" ");
            contentText.append(converter.getValue());
            contentText.append(" ");
            contentText.append(converter.getTitle());
        }
        for (Word word : wordList) {
            Matcher matcher = word.getPattern().matcher(contentText.toString());
            // find matches anywhere in the joined text, and the first word that matches ends the
            // loop with true.
            if (matcher.find()) {
                return true;
            }//shortcircuit if possible
        }
        return false;
    }
}
