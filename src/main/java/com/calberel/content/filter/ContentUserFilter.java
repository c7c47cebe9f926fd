package com.calberel.content.filter;

import com.calberel.content.Content;
import com.calberel.content.Word;
import com.calberel.content.WordService;
import com.calberel.kiwi.Environment;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("contentUserFilter")
@Scope(ScopeType.EVENT)
public class ContentUserFilter {

    private static final Logger log = Logger.getLogger(ContentUserFilter.class);

    @In(create=true) WordService wordService;
    @In private Environment environment;

    /**
     * The creator's username is compared case-insensitively with the enabled user-watch words.
     * Stops at the first match.
     */
    public boolean userIsWatched(Content content) {
        boolean ret = false;
        for (Word word : wordService.getEnabledWatchedUserWords(environment)) {
            if (word.getWord().equalsIgnoreCase(content.getCreatedBy().getUsername())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Same comparison against the enabled user-block words. A content with no creator throws
     * NullPointerException.
     */
    public boolean userIsBlocked(Content content) {
        boolean ret = false;
        for (Word word : wordService.getEnabledBlockedUserWords(environment)) {
            if (word.getWord().equalsIgnoreCase(content.getCreatedBy().getUsername())) {
                ret = true;
                break;
            }
        }
        return ret;


    }
}
