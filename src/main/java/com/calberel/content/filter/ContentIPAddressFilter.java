package com.calberel.content.filter;

import com.calberel.content.Content;
import com.calberel.content.Word;
import com.calberel.content.WordService;
import com.calberel.kiwi.Environment;

import java.util.List;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Checks the address a content was submitted from against the environment's IP address words.
 * Word lists are read from the database again on every call.
 */
@Name("contentIPAddressFilter")
@Scope(ScopeType.EVENT)
public class ContentIPAddressFilter {

    private static final Logger log = Logger.getLogger(ContentIPAddressFilter.class);

    @In(create = true)
    WordService wordService;
    @In
    private Environment environment;

    /**
     * The remote address is compared case-insensitively with the enabled IP-block words. A content
     * with no remote address is never blocked.
     */
    public boolean isBlocked(Content content) {
        log.debug("isBlocked(content) " + content.getRemoteAddress());
        return matches(content, wordService.getEnabledBlockedIPAddresses(environment));
    }

    /**
     * Same comparison against the enabled IP-watch words.
     */
    public boolean isWatched(Content content) {
        log.debug("isWatched(content) " + content.getRemoteAddress());
        return matches(content, wordService.getEnabledWatchedIPAddresses(environment));
    }

    /**
     * Stops at the first match.
     */
    private boolean matches(Content content, List<Word> words) {
        for (Word word : words) {
            if (word.getWord().equalsIgnoreCase(content.getRemoteAddress())) {
                return true;
            }
        }
        return false;
    }
}
