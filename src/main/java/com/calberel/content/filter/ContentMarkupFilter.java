/*
 * Finds and strips HTML markup in content text with OWASP AntiSamy, using a policy file loaded
 * once per instance from the system classpath. containsMarkup checks the short text, the long text
 * and, for location extensions, the combined location value. Each flagged field is replaced with
 * AntiSamy's cleaned HTML and the method then returns true. The content is changed in place. If
 * the policy cannot be loaded, antiSamy stays null, so every non-null text counts as markup and is
 * replaced with null.
 */
package com.calberel.content.filter;

import com.calberel.content.Content;
import com.calberel.content.ContentExtension;
import com.calberel.content.LocationContent;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;
import org.owasp.validator.html.PolicyException;
import org.owasp.validator.html.ScanException;

@Name("contentMarkupFilter")
@Scope(ScopeType.EVENT)
public class ContentMarkupFilter {

    private static Logger log = Logger.getLogger(ContentMarkupFilter.class);

    private Policy policy;

    /**
     * Set only when the policy loaded, so a null value here marks the filter as having no usable
     * policy.
     */
    private AntiSamy antiSamy;

    public ContentMarkupFilter() {
        InputStream stream = null;
        try {
            // Uses the system class loader; when the resource is not found the stream is null and
            // nothing is logged, which leaves antiSamy null.
            stream = ClassLoader.getSystemResourceAsStream("antisamy-pp-1.0.xml");
            if (stream != null) {
                policy = Policy.getInstance(stream);
                if (policy != null) {
                    antiSamy = new AntiSamy();
                }
            }
        } catch (PolicyException e) {
            log.error("Unable to open antisamy policy file", e);
        } finally {
            // Runs whether or not parsing succeeded; closeQuietly accepts null.
            IOUtils.closeQuietly(stream);
        }
    }

    public boolean containsMarkup(Content content) {
        log.debug("containsMarkup (content) " + content.toString());
        boolean ret = false;
        // Each field is checked and replaced on its own, and ret becomes true if any field was
        // rewritten.
        if (containsMarkup(content.getValueTextShort())) {
            content.setValueTextShort(replaceMarkup(content.getValueTextShort()));
            ret = true;
        }
        if (containsMarkup(content.getValueTextLong())) {
            content.setValueTextLong(replaceMarkup(content.getValueTextLong()));
            ret = true;
        }
        if (content.getExtension() != null) {
            ContentExtension extension = content.getExtension();
            if (extension instanceof LocationContent) {
                LocationContent lc = (LocationContent) extension;
                // The check uses the combined location value, but a hit rewrites all eight address
                // fields one by one.
                if (containsMarkup(lc.getValue())) {
                    lc.setAddressLine1(replaceMarkup(lc.getAddressLine1()));
                    lc.setAddressLine2(replaceMarkup(lc.getAddressLine2()));
                    lc.setAddressLine3(replaceMarkup(lc.getAddressLine3()));
                    lc.setCity(replaceMarkup(lc.getCity()));
                    lc.setCountry(replaceMarkup(lc.getCountry()));
                    lc.setPostcode(replaceMarkup(lc.getPostcode()));
                    lc.setRegion(replaceMarkup(lc.getRegion()));
                    lc.setTown(replaceMarkup(lc.getTown()));
                    ret = true;
                }
                content.setExtension(lc);
            }
        }
        return ret;

    }

    /**
     * Any scan error counts as markup, and so does text that cannot be scanned. A policy exception
     * is logged and treated as no markup.
     */
    private boolean containsMarkup(String text) {
        if (null == text) {
            return false;
        }
        if (antiSamy == null) {
            return true;
        }//Treat as markup error
        boolean ret = false;
        try {
            CleanResults cr = antiSamy.scan(text, policy);
            // Text counts as markup only when the scan reports at least one error; text with zero
            // errors passes.
            if (cr.getNumberOfErrors() > 0) {
                ret = true;
                log.debug(cr.getNumberOfErrors() + " markup errors found");
            }
        } catch (PolicyException e) {
            log.error("Unable to open antisamy policy file", e);
        } catch (ScanException e) {
            log.error("Unable to scan content", e);
            ret = true;
        }
        return ret;
    }

    /**
     * Returns null for null text and also when AntiSamy is unavailable, so the field is cleared; a
     * scan or policy exception leaves "" as the result.
     */
    private String replaceMarkup(String text) {
        if (null == text) {
            return null;
        }
        if (antiSamy == null) {
            return null;
        }//Treat as markup error
        String ret = "";
        try {
            CleanResults cr = antiSamy.scan(text, policy);
            ret = cr.getCleanHTML();
        } catch (PolicyException e) {
            log.error("Unable to open antisamy policy file", e);
        } catch (ScanException e) {
            log.error("Unable to scan content", e);
        }
        return ret;
    }
}
