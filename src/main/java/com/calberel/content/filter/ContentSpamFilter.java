package com.calberel.content.filter;

import com.calberel.content.Content;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Placeholder filter: it logs the whole content at info level and never reports spam.
 */
@Name("contentSpamFilter")
@Scope(ScopeType.EVENT)
public class ContentSpamFilter {

    private static Logger log = Logger.getLogger(ContentSpamFilter.class);

    /**
     * Logs the content; currently never reports it as spam.
     * @param content the content object to inspect before it is persisted
     * @return always false
     */
    public boolean isSpam(Content content) {
        log.info("isSpam(content)" + content.toString());
        return false;
    }
}
