/*
 * Holds the admin moderation state for one request: the ContentFilter, lazily loaded single
 * relationship and report lookups, and the relationship ResourceActions that AllContentResource
 * checks before listing or modifying. The filter outlives the request through a contentFilterUid
 * cookie and the cache region "ContentFilters", keyed by environment uid and filter uid.
 * getContentFilter is the entry point. It restores the filter by cookie, creates and cookies a new
 * one if none is found, applies pager sort values or main-filter fields from the form, and then
 * writes the filter back to the cache.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentFilter;
import com.calberel.content.ContentService;
import com.calberel.content.Relationship;
import com.calberel.content.Report;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.ResourceActions;
import com.calberel.kiwi.User;
import com.calberel.utils.BaseBrowser;
import com.calberel.utils.SortOrder;
import com.calberel.utils.cache.CacheHelper;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;

@Name("contentAdminBrowser")
@Scope(ScopeType.EVENT)
public class ContentAdminBrowser extends BaseBrowser {

    private static final Logger log = Logger.getLogger(ContentAdminBrowser.class);

    @In
    private Environment environment;
    @In
    private User user;

    @In(create=true)
    private ContentService contentService;

    private ContentFilter contentFilter;

    // For differnt types of single value display
    private String relationshipUid;
    private Relationship relationship;
    private String reportUid;
    private Report report;

    /**
     * AllContentResource calls isAllowList and isAllowModify on this object to decide whether GET
     * and POST may proceed.
     */
    private ResourceActions relationshipActions = new ResourceActions("relationship");

    public ContentAdminBrowser() {
        super();
    }

    public ContentFilter getContentFilter(Request request, Response response, Form form) {
        // When the request carries the cookie, the cached filter replaces whatever the field held,
        // even one set earlier in the same request. A null result from the cache falls through to
        // creating a fresh filter.
        String filterUid = getContentFilterUid(request);
        if (filterUid != null) {
            setContentFilter((ContentFilter) CacheHelper.getInstance().get("ContentFilters", environment.getUid(), filterUid));
        }
        // On a first visit there is no cookie, so a new filter is made and its uid is sent as a
        // cookie. A second call in the same request still sees no request cookie but finds the
        // field already set, so it reuses that filter instead of making another.
        if (getContentFilter() == null) {
            setContentFilter(new ContentFilter());
            setContentFilterUid(response, getContentFilter());
        }
        // preserve the sorting values during a pager submission (matched by parameter)
        // ignore errors if there are bad values
        if (form.getNames().contains("pagersubmit")) {
            if (form.getNames().contains("relationshipSortBy")) {
                try {
                    getContentFilter().setSortBy(form.getFirstValue("relationshipSortBy"));
                } catch (Exception e) {
                    // ignore
                }
            }
            if (form.getNames().contains("relationshipSortOrder")) {
                try {
                    getContentFilter().setSortOrder(SortOrder.valueOf(form.getFirstValue("relationshipSortOrder")));
                } catch (IllegalArgumentException e) {
                    // ignore
                }
            }
        }
        // for the main filter
        if (form.getNames().contains("submit")) {
            if (form.getNames().contains("contentDefinitionUid")) {
                if (!form.getFirstValue("contentDefinitionUid").equalsIgnoreCase("any")) {
                    getContentFilter().setContentDefinitionUid(form.getFirstValue("contentDefinitionUid"));
                } else {
                    getContentFilter().setContentDefinitionUid(null);
                }
            }
            // Each flag follows only the presence of its parameter name, and its value is never
            // read. An unchecked checkbox, which browsers leave out of the form, therefore turns
            // the flag off.
            getContentFilter().setBlock(form.getNames().contains("block"));
            getContentFilter().setDraft(form.getNames().contains("draft"));
            getContentFilter().setInherit(form.getNames().contains("inherit"));
            getContentFilter().setNewContent(form.getNames().contains("newContent"));
            getContentFilter().setPreview(form.getNames().contains("preview"));
            getContentFilter().setPublish(form.getNames().contains("publish"));
            getContentFilter().setPublishAllow(form.getNames().contains("publishAllow"));
            getContentFilter().setPublishWatch(form.getNames().contains("publishWatch"));
            getContentFilter().setSpam(form.getNames().contains("spam"));
            getContentFilter().setSuspended(form.getNames().contains("suspended"));
            getContentFilter().setTrash(form.getNames().contains("trash"));
            getContentFilter().setStub(form.getNames().contains("stub"));
            getContentFilter().setReportAccepted(form.getNames().contains("reportAccepted"));
            getContentFilter().setReportNew(form.getNames().contains("reportNew"));
            getContentFilter().setReportRejected(form.getNames().contains("reportRejected"));
            getContentFilter().setReportReferred(form.getNames().contains("reportReferred"));
            // A missing nickname or ip is stored as an empty string, never null.
            if (null == form.getFirstValue("nickname")) {
                getContentFilter().setNickName("");
            } else {
                getContentFilter().setNickName(form.getFirstValue("nickname"));
            }
            if (null == form.getFirstValue("ip")) {
                getContentFilter().setIpAddress("");
            } else {
                getContentFilter().setIpAddress(form.getFirstValue("ip"));
            }
        }
        // save, just in case
        CacheHelper.getInstance().add("ContentFilters", environment.getUid(), getContentFilter().getUid(), getContentFilter());
        return getContentFilter();
    }

    /**
     * Any exception while reading cookies is treated the same as an absent cookie, giving null.
     */
    public String getContentFilterUid(Request request) {
        Cookie contentFilterUidCookie = null;
        try {
            contentFilterUidCookie = request.getCookies().getFirst("contentFilterUid");
        } catch (Exception e) {
            // ignore
        }
        if (contentFilterUidCookie != null) {
            return contentFilterUidCookie.getValue();
        } else {
            return null;
        }
    }

    public void setContentFilterUid(Response response, ContentFilter contentFilter) {
        // The cookie is version 0 with path "/" and no domain. A contentFilterUid setting already
        // queued on this response is removed first, so at most one is sent.
        CookieSetting contentFilterUidCookie = new CookieSetting(0, "contentFilterUid", contentFilter.getUid(), "/", null);
        CookieSetting oldContentFilterUidCookie = response.getCookieSettings().getFirst("contentFilterUid");
        if (oldContentFilterUidCookie != null) {
            response.getCookieSettings().remove(oldContentFilterUidCookie);
        }
        response.getCookieSettings().add(contentFilterUidCookie);
    }

    public ContentFilter getContentFilter() {
        return contentFilter;
    }

    public void setContentFilter(ContentFilter contentFilter) {
        this.contentFilter = contentFilter;
    }

    public String getRelationshipUid() {
        return relationshipUid;
    }

    public void setRelationshipUid(String relationshipUid) {
        this.relationshipUid = relationshipUid;
    }

    /**
     * The relationship is fetched by uid on first access and kept in the field. A later
     * setRelationshipUid does not refresh it unless setRelationship(null) is called first.
     */
    public Relationship getRelationship() {
        if ((relationship == null) && (relationshipUid != null)) {
            relationship = contentService.getRelationshipByUid(environment, relationshipUid);
        }
        return relationship;
    }

    public void setRelationship(Relationship relationship) {
        this.relationship = relationship;
    }

    public String getReportUid() {
        return reportUid;
    }

    public void setReportUid(String reportUid) {
        this.reportUid = reportUid;
    }

    /**
     * The report is loaded by uid only once and kept in the field, in the same way as the
     * relationship.
     */
    public Report getReport() {
        if ((report == null) && (reportUid != null)) {
            report = contentService.getReportByUid(environment, reportUid);
        }
        return report;
    }

    public void setReport(Report report) {
        this.report = report;
    }

    public ResourceActions getRelationshipActions() {
        return relationshipActions;
    }

    public void setRelationshipActions(ResourceActions relationshipActions) {
        this.relationshipActions = relationshipActions;
    }

}
