/*
 * Renders one content item, reached through the current relationship, as the template
 * content/content.ftl, as JSON, as an XML element or as a syndication feed, and accepts PUT to
 * edit it and DELETE to trash it. Every output reads the inherited contentBrowser and builds a
 * fresh ContentTreeConfiguration from it, and the feed methods wrap that configuration with the
 * environment. An update runs in a fixed order: initSubmissionWrapper builds the wrapper, the form
 * handler writes fields into the wrapper's relationship and content, then the user update, update
 * rules and notification run before a redirect or a re-render. Subclasses add form fields through
 * handleStandardFormExtension.
 */
package com.calberel.content.render;

import com.calberel.content.AddressTrackerService;
import com.calberel.content.Content;
import com.calberel.content.ContentHelper;
import com.calberel.content.ContentStatus;
import com.calberel.content.FeedsHelper;
import com.calberel.content.Relationship;
import com.calberel.content.SubmissionHelper;
import com.calberel.content.feeds.FeedItem;
import com.calberel.content.tree.ContentTreeService;
import com.calberel.content.util.ContentTreeConfiguration;
import com.calberel.content.util.FeedsTreeConfiguration;
import com.calberel.content.util.SubmissionWrapper;
import com.calberel.utils.domain.APIUtils;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.ClientInfo;
import org.restlet.data.Form;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Seam event scope gives each request its own instance, so submissionWrapper never carries over
 * from one request to the next.
 */
@Name("singleResource")
@Scope(ScopeType.EVENT)
public class SingleResource extends BrowserResource {

    private static final Logger log = Logger.getLogger(SingleResource.class);

    @In(create = true)
    protected ContentTreeService contentTreeService;
    @In(create = true)
    protected ContentHelper contentHelper;
    @In(create = true)
    protected FeedsHelper feedsHelper;
    @In(create = true)
    protected AddressTrackerService addressTrackerService;
    @In(create = true)
    protected SubmissionHelper submissionHelper;

    /**
     * Set only by initSubmissionWrapper, which storeRepresentation and removeRepresentations call
     * first; handleStandardForm, applyUpdateRules and notifyModified read it and need it already
     * set.
     */
    protected SubmissionWrapper submissionWrapper;

    public SingleResource() {
        super();
    }

    public SingleResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
    }

    @Override
    public boolean isValid() {
        // Content and relationship must both be present, because the submission wrapper
        // dereferences them without checks; only the root content (no relationship definition),
        // mapped to the empty pattern, is shown without a relationship.
        return super.isValid() &&
            (contentBrowser.getContent() != null) &&
            ((contentBrowser.getRelationship() != null) || (contentBrowser.getRelationshipDefinition() == null));
    }

    public String getTemplatePath() {
        return "content/content.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        // Builds on the parent's values; the subject keys and opinionCounts are put only when the
        // browser has a subject, so otherwise they are absent from the map.
        Map<String, Object> values = super.getTemplateValues();
        if (contentBrowser.getSubject() != null) {
            values.put("subjectRelationship", contentBrowser.getSubject());
            values.put("subject", contentBrowser.getSubject().getContentB());
            values.put("subjectPath", contentBrowser.getSubjectPath());
        }
        values.put("view", view);
        values.put("path", path);
        // The address tracker is looked up on every render from the client's address and the
        // environment.
        values.put("addressTracker", addressTrackerService.getAddressTracker(this.getRequest().getClientInfo().getAddress(), environment));
        values.put("parentPath", getParentPath());
        values.put("trail", contentBrowser.getTrailList());
        values.put("ContentStatus", ContentStatus.values());
        values.put("propertiesHolder", propertiesHolder);
        values.put("contentService", contentService);
        // Taken at render time, so "today" is the server's current date and time for this request.
        values.put("today", Calendar.getInstance().getTime());
        // add ContentTree for tree view
        values.put("contentTree", contentTreeService.getContentTreeMap(getContentTreeConfiguration()));
        // popular blocks
        values.put("popularRelationships", contentBrowser.getPopularRelationships());
        // permissions
        values.put("permissions", permissions);
        // feeds
        values.put("feeds", feedsHelper.getRelationshipFeeds(getFeedsTreeConfiguration()));
        // opinion counts
        if (contentBrowser.getSubject() != null) {
            values.put("opinionCounts", contentBrowser.getSubject().getOpinionCountsAJSON());
        }
        return values;
    }

    /**
     * Holds fewer values than the template map: no subject, feeds, popular relationships or
     * address tracker.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("user", user.getJSONObject(false));
        obj.put("view", view);
        obj.put("path", path);
        obj.put("parentPath", getParentPath());
        obj.put("trail", contentBrowser.getTrailJSON());
        obj.put("contentTree", contentTreeService.getContentTreeJSONObject(getContentTreeConfiguration()));
        obj.put("permissions", permissions.getJSONObject());
        return obj;
    }

    /**
     * Carries the same fields as getJSONObject, in the same order, under one SingleResource
     * element.
     */
    public Element getElement(Document document) {
        Element element = document.createElement("SingleResource");
        element.appendChild(user.getElement(document, false));
        element.appendChild(APIUtils.getElement(document, "View", view));
        element.appendChild(APIUtils.getElement(document, "Path", path));
        element.appendChild(APIUtils.getElement(document, "ParentPath", getParentPath()));
        element.appendChild(contentBrowser.getTrailElement(document));
        element.appendChild(contentTreeService.getContentTreeElement(document, getContentTreeConfiguration()));
        element.appendChild(permissions.getElement(document));
        return element;
    }

    @Override
    protected SyndFeed getFeed(String feedType) {
        // Starts from the parent's feed, then replaces its title, description and entries.
        SyndFeed feed = super.getFeed(feedType);
        // Feed title comes from the plural name of side B, with "People" (any case), and the root
        // content, which has no definition, shown as "Updates". For example, "Articles" gives
        // "X : The Latest Articles", and "people" gives "X : The Latest Updates".
        String title = (contentBrowser.getRelationshipDefinition() == null) || "People".equalsIgnoreCase(contentBrowser.getRelationshipDefinition().getContentDefinitionB().getPlural()) ? "Updates" : contentBrowser.getRelationshipDefinition().getContentDefinitionB().getPlural();
        // Without a subject the title is only "The Latest " and the plural.
        feed.setTitle((contentBrowser.getSubject() == null ? "" : contentBrowser.getSubject().getContentB().getValueTextShort() + " : ") + "The Latest " + title);
        // The description is simply a copy of the finished title.
        feed.setDescription(feed.getTitle());
        ArrayList<SyndEntry> entries = new ArrayList<SyndEntry>();
        // Each FeedItem becomes one entry with a plain-text description; the item's path is used
        // as given for the link.
        for (FeedItem feedItem : feedsHelper.getRelationshipFeeds(getFeedsTreeConfiguration())) {
            SyndEntry entry = new SyndEntryImpl();
            entry.setTitle(feedItem.getTitle());
            entry.setLink(feedItem.getPath());
            entry.setAuthor(feedItem.getAuthor());
            entry.setPublishedDate(feedItem.getResolvedDate());
            SyndContent description = new SyndContentImpl();
            description.setType("text/plain");
            description.setValue(feedItem.getDescription());
            entry.setDescription(description);
            entries.add(entry);
        }
        feed.setEntries(entries);
        return feed;
    }

    /**
     * Built anew on each call from the browser's current definition, relationship and content plus
     * path and view, so each output method builds its own copy.
     */
    protected ContentTreeConfiguration getContentTreeConfiguration() {
        return new ContentTreeConfiguration(
            contentBrowser.getRelationshipDefinition(),
            contentBrowser.getRelationship(),
            contentBrowser.getContent(),
            null,
            propertiesHolder,
            path,
            view);
    }

    /**
     * Combines a new content tree configuration with the environment for feedsHelper.
     */
    protected FeedsTreeConfiguration getFeedsTreeConfiguration() {
        return new FeedsTreeConfiguration(
            getContentTreeConfiguration(),
            environment);
    }

    /**
     * PUT is always accepted here; storeRepresentation checks isAllowModify and answers
     * notAuthorized when it fails.
     */
    public boolean allowPut() {
        return true;
    }

    public void storeRepresentation(Representation entity) {
        log.debug("storeRepresentation");
        if (isAllowModify()) {

            // create submissionWrapper
            initSubmissionWrapper();

            // handle multi-part or standard form
            boolean valid;
            // handleMultiPartForm returns false here, so unless a subclass overrides it, a
            // multipart PUT ends in badRequest.
            if (isMultiPartForm()) {
                valid = handleMultiPartForm();
            } else {
                valid = handleStandardForm();
            }

            // The user update, update rules and notification run only after a form was accepted; a
            // rejected form changes nothing further.
            if (valid) {
                // update user
                updateUser();
                // apply update rules
                applyUpdateRules();
                // notify modified
                notifyModified();
                // handle success
                if (isStandardWebBrowser() && !(view.equals("blank"))) {
                    success(getParentPath() + "/" + submissionWrapper.getRelationship().getPath());
                } else {
                    // render view
                    super.handleGet();
                }
            } else {
                // bad request
                badRequest();
            }
        } else {
            notAuthorized();
        }
    }
    
    protected void initSubmissionWrapper() {
        ClientInfo clientInfo = getRequest().getClientInfo();
        Reference referrerRef = getRequest().getReferrerRef();
        Reference resourceRef = getRequest().getResourceRef();
        submissionWrapper = new SubmissionWrapper();
        // The referrer may be missing and is then passed as null.
        submissionWrapper.initForUpdate(user, contentBrowser.getRelationship(), clientInfo.getAddress(), clientInfo.getAgent(), referrerRef == null ? null : referrerRef.toString(), resourceRef.toString());
        // updateEntities runs immediately after initForUpdate and before any form field is
        // applied.
        submissionHelper.updateEntities(submissionWrapper);
    }
    
    protected void applyUpdateRules() {
        submissionHelper.applyUpdateRules(submissionWrapper);
    }
    
    protected void notifyModified() {
        submissionHelper.notifyModified(submissionWrapper);
    }

    /**
     * Returning false makes storeRepresentation answer badRequest.
     */
    protected boolean handleMultiPartForm() {
        // not implemented
        return false;
    }

    /**
     * Each field is written only when the form contains it; a present "value" takes precedence,
     * and valueTextLong and valueTextShort are then ignored.
     */
    protected boolean handleStandardForm() {
        // extract fields from Form Posted to Resource
        Form form = getForm();
        Content content = submissionWrapper.getContentB();
        Relationship relationship = submissionWrapper.getRelationship();
        if (form.getFirstValue("status") != null) {
            relationship.setStatus(form.getFirstValue("status"));
        }
        if (form.getFirstValue("path") != null) {
            relationship.setPath(form.getFirstValue("path"));
        }
        if (form.getFirstValue("value") != null) {
            content.setValue(form.getFirstValue("value"));
        } else {
            if (form.getFirstValue("valueTextLong") != null) {
                content.setValueTextLong(form.getFirstValue("valueTextLong"));
            }
            if (form.getFirstValue("valueTextShort") != null) {
                content.setValueTextShort(form.getFirstValue("valueTextShort"));
            }
        }
        // The fields above are already written to the wrapper's objects even when the extension
        // returns false.
        return handleStandardFormExtension(form);
    }

    /**
     * Default hook that accepts the form; subclasses override it to read more fields or reject the
     * request.
     */
    protected boolean handleStandardFormExtension(Form form) {
        return true;
    }

    /**
     * DELETE is always accepted here; removeRepresentations checks isAllowRemove and answers
     * notAuthorized when it fails.
     */
    public boolean allowDelete() {
        return true;
    }

    public void removeRepresentations() {
        log.debug("removeRepresentations");
        if (isAllowRemove()) {
            // The wrapper is built here so notifyModified has something to report, even though no
            // form is read.
            initSubmissionWrapper();
            // move to trash
            contentBrowser.getRelationship().setStatus(ContentStatus.TRASH);
            // notify
            notifyModified();
            // handle success
            success(getParentPath());
        } else {
            notAuthorized();
        }
    }
}
