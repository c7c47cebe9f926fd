/*
 * Serves a content collection: the items related to one content through a relationship definition,
 * rendered as a template model, JSON, XML or a syndication feed, and it also accepts form posts
 * that create new items. Each representation first loads the current page of relationships
 * together with the pager and highlight state. It then turns each relationship's far side into an
 * item, with a path, the content and the relationship. A post runs the submission pipeline on a
 * per-request submission wrapper. Once that wrapper is saved, the JSON and XML output switch from
 * the whole collection to just the newly created item.
 */
package com.calberel.content.render;

import com.calberel.content.AddressTrackerService;
import com.calberel.content.Content;
import com.calberel.content.ContentStatus;
import com.calberel.content.Feedback;
import com.calberel.content.FeedsHelper;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipSide;
import com.calberel.content.SubmissionHelper;
import com.calberel.content.feeds.FeedItem;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.index.ContentIndexEntry;
import com.calberel.content.index.ContentIndexService;
import com.calberel.content.tree.ContentTreeService;
import com.calberel.content.util.ContentTreeConfiguration;
import com.calberel.content.util.FeedsTreeConfiguration;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.content.util.SubmissionWrapper;
import com.calberel.utils.Pager;
import com.calberel.utils.domain.APIUtils;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONArray;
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
 * Event-scoped, so each request gets its own instance, and the paging, relationship, highlight and
 * submission fields below describe one request only.
 */
@Name("collectionResource")
@Scope(ScopeType.EVENT)
public class CollectionResource extends BrowserResource {

    private final static Logger log = Logger.getLogger(CollectionResource.class);

    // Seam injected
    @In(create = true)
    protected ContentIndexService contentIndexService;

    @In(create = true)
    protected ContentTreeService contentTreeService;

    @In(create = true)
    protected FeedsHelper feedsHelper;

    @In(create = true)
    protected AddressTrackerService addressTrackerService;

    @In(create = true)
    protected SubmissionHelper submissionHelper;

    /**
     * Built by getPager for each relationship load; it is emitted only when non-null.
     */
    protected Pager pager;
    /**
     * The current page of relationships, filled by getRelationships; the section and feed builders
     * iterate it.
     */
    protected List<Relationship> relationships;
    /**
     * Read only by the search branch of getJSONObject; that branch is taken only when this list is
     * non-null.
     */
    protected List<Relationship> searchResults;
    /**
     * The relationship to emphasise. It comes from the "highlight" query parameter, or falls back
     * to the first relationship on the page, and only when highlighting is enabled.
     */
    protected Relationship highlight;
    /**
     * Caches the includeHighlight property; null means it has not been read yet for this request.
     */
    protected Boolean includeHighlight;
    /**
     * Replaced on every init, so isSaved stays false unless this request's create pipeline saved
     * something.
     */
    protected SubmissionWrapper submissionWrapper;

    public CollectionResource() {
        super();
    }

    public CollectionResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        setPage(request);
        submissionWrapper = new SubmissionWrapper();
    }

    @Override
    public boolean isValid() {
        // Beyond the base checks, a collection needs both an owning content and a relationship
        // definition; most methods below dereference both without null checks.
        return super.isValid() && (contentBrowser.getRelationshipDefinition() != null) && (contentBrowser.getContent() != null);
    }

    public String getTemplatePath() {
        return "contents/contents.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {

        // Feedback is fetched before the model is built so it can be added only when present.
        Feedback feedback = feedbackHelper.getFeedbackAndClear(getRequest(), getResponse());
        Content c = contentBrowser.getContent();
        Relationship r = contentBrowser.getRelationship();
        RelationshipDefinition rd = contentBrowser.getRelationshipDefinition();
        // The index here is for side A of the definition, and it is used to find an entry for the
        // current relationship. The section items below use the side B index instead.
        ContentIndex index = contentIndexService.getContentIndex(rd.getSideA());

        Map<String, Object> values = super.getTemplateValues();

        // subject
        if (contentBrowser.getSubject() != null) {
            values.put("subjectRelationship", contentBrowser.getSubject());
            values.put("subject", contentBrowser.getSubject().getContentB());
            values.put("subjectPath", contentBrowser.getSubjectPath());
        }

        values.put("view", view);
        values.put("trail", contentBrowser.getTrailList(false));
        values.put("propertiesHolder", propertiesHolder);
        values.put("parentPath", getParentPath());
        values.put("contentService", contentService);
        values.put("today", Calendar.getInstance().getTime());
        values.put("ContentStatus", getEnumForTemplate(ContentStatus.class));
        // Tracks the client by its request address within the current environment.
        values.put("addressTracker", addressTrackerService.getAddressTracker(getRequest().getClientInfo().getAddress(), environment));

        // current content
        values.put("content", c);
        values.put("contentDefinition", c.getDefinition());

        // current relationship, if any
        if (r != null) {
            values.put("relationship", r);
            values.put("relationshipDefinition", r.getDefinition());
            // Opinion counts are exposed only when the page is reached through a relationship.
            values.put("opinionCounts", r.getOpinionCountsAJSON());

            // put content index entry in result
            if (index != null) {
                ContentIndexEntry indexEntry = index.getEntry(r);
                if (indexEntry != null) {
                    values.put("indexEntry", indexEntry);
                }
            }
        }

        if (feedback != null) {
            values.put("feedback", feedback.getMap());
        }

        // add popular relationships
        values.put("popularRelationships", contentBrowser.getPopularRelationships());

        // for feeds
        values.put("feeds", feedsHelper.getFeeds(getFeedsTreeConfiguration()));

        // section
        Map<String, Object> section = new HashMap<String, Object>();
        values.put("section", section);

        section.put("path", path);
        section.put("propertiesHolder", propertiesHolder);
        section.put("contentDefinition", rd.getContentDefinitionB());
        section.put("relationshipDefinition", rd);
        section.put("permissions", permissions);

        addSectionItems(section);

        return values;
    }

    /**
     * Reloads the relationship page, then maps each relationship to an item for the side opposite
     * the current content. The same relationship list also drives the highlight and pager entries.
     */
    protected void addSectionItems(Map<String, Object> section) {
        Content content = contentBrowser.getContent();
        RelationshipDefinition relationshipDefinition = contentBrowser.getRelationshipDefinition();
        // Items belong to side B, so the side B index is used for their path lookup.
        ContentIndex otherIndex = contentIndexService.getContentIndex(relationshipDefinition.getSideB());
        getRelationships(content, relationshipDefinition);
        List<Object> items = new ArrayList<Object>();
        for (Relationship r : relationships) {
            addSectionItem(items, otherIndex, r.getOtherSide(contentBrowser.getContent()));
        }
        section.put("items", items);
        if (highlight != null) {
            // The highlight is identified by the uid of its side B content, not by its path.
            section.put("highlight", highlight.getContentB().getUid());
        }
        if (pager != null) {
            section.put("pager", pager);
        }
    }

    protected void addSectionItem(List<Object> items, ContentIndex otherIndex, RelationshipSide relationshipSide) {
        items.add(getSectionItem(otherIndex, relationshipSide));
    }

    /**
     * Builds the template model of one item. An index entry, when one exists, supplies the full
     * path; otherwise the path is derived by getItemPath. The item also gets its own properties
     * holder, scoped to its relationship and the current view.
     */
    protected Map<String, Object> getSectionItem(ContentIndex otherIndex, RelationshipSide relationshipSide) {
        ContentIndexEntry indexEntry = null;
        Relationship relationship = relationshipSide.getRelationship();
        if (otherIndex != null) {
            indexEntry = otherIndex.getEntry(relationshipSide.getContent());
        }
        String itemPath;
        if (indexEntry != null) {
            itemPath = indexEntry.getFullPath();
        } else {
            // Without an index entry, the path comes from the subject rule in getItemPath.
            itemPath = getItemPath(relationshipSide);
        }
        PropertiesHolder propertiesHolder = new PropertiesHolder(this.propertiesHolder, relationship, view);

        Map<String, Object> item = new HashMap<String, Object>();
        item.put("path", itemPath);
        item.put("content", relationshipSide.getContent());
        item.put("contentDefinition", relationshipSide.getContent().getDefinition());
        item.put("relationship", relationship);
        item.put("relationshipSide", relationshipSide);
        item.put("relationshipDefinition", relationship.getDefinition());
        item.put("propertiesHolder", propertiesHolder);

        // index entry
        if (indexEntry != null) {
            item.put("indexEntry", indexEntry);
        }

        // nested sections of the item's content tree
        ContentTreeConfiguration contentTreeConfiguration = new ContentTreeConfiguration(
                relationship.getDefinition(),
                relationship,
                relationshipSide.getContent(),
                highlight,
                propertiesHolder,
                itemPath,
                view);
        if (contentTreeConfiguration.isValid()) {
            Map<String, Object> contentTreeMap = contentTreeService.getContentTreeMap(contentTreeConfiguration);
            item.put("sections", contentTreeMap.get("sections"));
        }

        return item;
    }

    /**
     * Chooses among three JSON shapes. If nothing was saved in this request, search results are
     * returned in the search view when they are set, and the collection otherwise. After a
     * successful create, only the new item is returned. view must be non-null here.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = null;
        if (!submissionWrapper.isSaved()) {
            if (view.equals("search") && (searchResults != null)) {
                obj = new JSONObject();
                JSONArray resultsArray = new JSONArray();
                for (Relationship result : searchResults) {
                    // Search results serialise only side B content, with no path or relationship
                    // data.
                    JSONObject newItem = result.getContentB().getJSONObject();
                    resultsArray.put(newItem);
                }
                obj.put("searchResults", resultsArray);
            } else {
                obj = getCollectionJSONObject();
            }
        } else {
            obj = getSingleJSONObject();
        }
        return obj;
    }

    /**
     * The JSON counterpart of getTemplateValues. It carries the user, trail, content and
     * definitions rather than template helpers, and section items are built by the JSON overloads.
     */
    protected JSONObject getCollectionJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();

        Content c = contentBrowser.getContent();
        Relationship r = contentBrowser.getRelationship();
        RelationshipDefinition rd = contentBrowser.getRelationshipDefinition();

        obj.put("user", user.getJSONObject(false));
        obj.put("view", view);
        obj.put("parentPath", getParentPath());
        obj.put("trail", contentBrowser.getTrailJSON(false));
        obj.put("content", c.getJSONObject());
        obj.put("contentDefinition", c.getDefinition().getJSONObject(false));
        if (r != null) {
            obj.put("relationship", r.getJSONObject());
            obj.put("relationshipDefinition", r.getDefinition().getJSONObject(false));
        }

        Feedback feedback = feedbackHelper.getFeedbackAndClear(getRequest(), getResponse());
        if (feedback != null) {
            obj.put("feedback", feedback.getJSONObject());
        }

        JSONObject section = new JSONObject();
        obj.put("section", section);
        section.put("path", path);
        section.put("contentDefinition", rd.getContentDefinitionB().getJSONObject(false));
        section.put("relationshipDefinition", rd.getJSONObject(false));
        section.put("permissions", permissions.getJSONObject());

        addSectionItems(section);

        return obj;
    }

    /**
     * The path is the collection path joined to the new relationship's side B path; for example,
     * "/articles" and "new-post" give "/articles/new-post".
     */
    protected JSONObject getSingleJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("newContent", submissionWrapper.getContentB().getJSONObject());
        obj.put("newRelationship", submissionWrapper.getRelationship().getJSONObject());
        obj.put("path", path + "/" + submissionWrapper.getRelationship().getSideB().getResolvedPath());
        return obj;
    }

    /**
     * Same flow as the map overload, but without the index lookup; items are serialised by
     * getJSONSectionItem.
     */
    protected void addSectionItems(JSONObject section) throws JSONException {
        Content content = contentBrowser.getContent();
        getRelationships(content, contentBrowser.getRelationshipDefinition());
        JSONArray items = new JSONArray();
        for (Relationship r : relationships) {
            addSectionItem(items, r.getOtherSide(contentBrowser.getContent()));
        }
        section.put("items", items);
        if (highlight != null) {
            section.put("highlight", highlight.getContentB().getUid());
        }
        if (pager != null) {
            section.put("pager", pager.getJSONObject());
        }
    }

    protected void addSectionItem(JSONArray items, RelationshipSide side) throws JSONException {
        items.put(getJSONSectionItem(side));
    }

    /**
     * JSON items always use getItemPath, even where the template model would use an index entry's
     * full path.
     */
    protected JSONObject getJSONSectionItem(RelationshipSide side) throws JSONException {
        JSONObject item = new JSONObject();

        item.put("path", getItemPath(side));
        item.put("content", side.getContent().getJSONObject());
        item.put("relationship", side.getRelationship().getJSONObject());

        return item;
    }

    /**
     * Mirrors getJSONObject, except there is no search branch: an unsaved request always yields
     * the full collection element.
     */
    public Element getElement(Document document) {
        Element contentsElem = null;
        if (!submissionWrapper.isSaved()) {
            contentsElem = getCollectionElement(document);
        } else {
            contentsElem = getSingleElement(document);
        }
        return contentsElem;
    }

    /**
     * Builds a CollectionResource element with the same content, in the same order of concerns, as
     * getCollectionJSONObject, using DOM elements.
     */
    protected Element getCollectionElement(Document document) {
        Content c = contentBrowser.getContent();
        Relationship r = contentBrowser.getRelationship();
        RelationshipDefinition rd = contentBrowser.getRelationshipDefinition();

        Element contentsElem = document.createElement("CollectionResource");

        contentsElem.appendChild(user.getElement(document, false));
        contentsElem.appendChild(APIUtils.getElement(document, "View", view));
        contentsElem.appendChild(APIUtils.getElement(document, "ParentPath", getParentPath()));
        contentsElem.appendChild(contentBrowser.getTrailElement(document, false));
        contentsElem.appendChild(c.getElement(document));
        contentsElem.appendChild(c.getDefinition().getElement(document, false));
        if (r != null) {
            contentsElem.appendChild(r.getElement(document));
            contentsElem.appendChild(r.getDefinition().getElement(document, false));
        }

        Feedback feedback = feedbackHelper.getFeedbackAndClear(getRequest(), getResponse());
        if (feedback != null) {
            contentsElem.appendChild(feedback.getElement(document));
        }

        Element sectionElem = document.createElement("Section");
        contentsElem.appendChild(sectionElem);
        sectionElem.appendChild(APIUtils.getElement(document, "Path", path));
        sectionElem.appendChild(rd.getContentDefinitionB().getElement(document, false));
        sectionElem.appendChild(rd.getElement(document, false));

        sectionElem.appendChild(permissions.getElement(document));
        addSectionItems(document, sectionElem);

        return contentsElem;
    }

    /**
     * The root element keeps the name CollectionResource even when it holds only the newly created
     * item.
     */
    protected Element getSingleElement(Document document) {
        Element element = document.createElement("CollectionResource");
        element.appendChild(submissionWrapper.getContentB().getElement(document, "NewContent"));
        element.appendChild(submissionWrapper.getRelationship().getElement(document, "NewRelationship"));
        element.appendChild(APIUtils.getElement(document, "Path", (path + "/" + submissionWrapper.getRelationship().getSideB().getResolvedPath())));
        return element;
    }

    /**
     * Reloads relationships and appends an Items element holding one Item per relationship's far
     * side, followed by optional Highlight and pager elements.
     */
    protected void addSectionItems(Document document, Element sectionElem) {
        Content content = contentBrowser.getContent();
        RelationshipDefinition relationshipDefinition = contentBrowser.getRelationshipDefinition();
        getRelationships(content, relationshipDefinition);
        Element itemsElem = document.createElement("Items");
        for (Relationship r : relationships) {
            addSectionItem(document, itemsElem, r.getOtherSide(contentBrowser.getContent()));
        }
        sectionElem.appendChild(itemsElem);
        if (highlight != null) {
            sectionElem.appendChild(APIUtils.getElement(document, "Highlight", highlight.getContentB().getUid()));
        }
        if (pager != null) {
            sectionElem.appendChild(pager.getElement(document));
        }
    }

    protected void addSectionItem(Document document, Element itemsElem, RelationshipSide side) {
        itemsElem.appendChild(getElementSectionItem(document, side));
    }

    protected Element getElementSectionItem(Document document, RelationshipSide side) {
        Element itemElem = document.createElement("Item");

        itemElem.appendChild(APIUtils.getElement(document, "Path", getItemPath(side)));
        itemElem.appendChild(side.getContent().getElement(document));
        itemElem.appendChild(side.getRelationship().getElement(document));

        return itemElem;
    }

    /**
     * Subject content lives at a top-level path built from its definition's plural variable name.
     * Other content nests under this collection's path. For example, a subject with var plural
     * "people" and resolved path "item-7" maps to "/people/item-7"; a non-subject with path
     * "/events" maps to "/events/item-7".
     */
    protected String getItemPath(RelationshipSide side) {
        if (side.getContent().getDefinition().isSubject()) {
            StringBuffer pathBuf = new StringBuffer("/").append(side.getContent().getDefinition().getVarPlural()).append("/").append(side.getResolvedPath());
            return pathBuf.toString();
        } else {
            return path + "/" + side.getResolvedPath();
        }
    }

    @Override
    protected SyndFeed getFeed(String feedType) {

        SyndFeed feed = super.getFeed(feedType);
        ArrayList<SyndEntry> entries = new ArrayList<SyndEntry>();

        // A side B plural of "People", in any case, is titled "Updates"; any other plural is used
        // as is.
        String title = "People".equalsIgnoreCase(contentBrowser.getRelationshipDefinition().getContentDefinitionB().getPlural()) ? "Updates" : contentBrowser.getRelationshipDefinition().getContentDefinitionB().getPlural();
        // When there is a subject, its short text and " : " come first. For example, subject
        // "Paris" with plural "Events" gives "Paris : The Latest Events".
        feed.setTitle((contentBrowser.getSubject() == null ? "" : contentBrowser.getSubject().getContentB().getValueTextShort() + " : ") + "The Latest " + title);
        feed.setDescription(feed.getTitle());
        // fetch the feed items for the current relationships
        for (FeedItem feedItem : feedsHelper.getFeeds(getFeedsTreeConfiguration())) {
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
     * The order matters. An explicit highlight from the query is resolved first, then the page is
     * fetched, and only then can updateHighlight fall back to the first fetched relationship.
     */
    protected void getRelationships(Content content, RelationshipDefinition relationshipDefinition) {
        getHighlight(content, relationshipDefinition);
        pager = getPager();
        relationships = contentService.getRelationships(content, relationshipDefinition, pager, propertiesHolder);
        updateHighlight();
    }

    protected void updateHighlight() {
        // The fallback never overrides a highlight already set, including one found on an earlier
        // load in the same request.
        if (isIncludeHighlight()) {
            if (highlight == null) {
                if ((relationships != null) && !relationships.isEmpty()) {
                    // The fallback is the first relationship of the current page, not of the whole
                    // collection.
                    highlight = relationships.get(0);
                }
            }
        }
    }

    /**
     * Reads the first "highlight" query value as a path under contentA. If the parameter is
     * absent, the field is left unchanged; if the lookup finds nothing, updateHighlight may still
     * fill it in.
     */
    protected void getHighlight(Content contentA, RelationshipDefinition relationshipDefinition) {
        if (isIncludeHighlight()) {
            String highlightPath = getRequest().getResourceRef().getQueryAsForm().getFirstValue("highlight");
            if (highlightPath != null) {
                highlight = contentService.getRelationship(contentA, relationshipDefinition, highlightPath, propertiesHolder);
            }
        }
    }

    protected boolean isIncludeHighlight() {
        if (includeHighlight == null) {
            // Looked up under the relationship definition's variable name, and false when the
            // property is not set.
            includeHighlight = propertiesHolder.getBooleanProperty(contentBrowser.getRelationshipDefinition().getVarName(), "includeHighlight", false);
        }
        return includeHighlight;
    }

    /**
     * Posts are accepted; puts and deletes are refused below.
     */
    public boolean allowPost() {
        return true;
    }

    /**
     * A post either runs a search (in the search view) or creates an item. The create path checks
     * validity, then permission, then parses the form, builds the entities, and finally saves them
     * and applies follow-up steps. Any failure before saving ends in a bad request or
     * not-authorised response.
     */
    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
        boolean valid;
        if (view.equals("search")) {
            // handleSearchForm returns false here, so search posts get a bad request unless an
            // override handles them.
            if (handleSearchForm()) {
                super.handleGet();
            } else {
                badRequest();
            }
        } else {
            if (isCreateValid()) {
                // Runs before the permission check, so isAllowCreate judges the switched user.
                switchGuestToAnonymous();
                if (isAllowCreate()) {
                    initSubmissionWrapper();
                    if (isMultiPartForm()) {
                        // Multipart bodies fail when no file items were parsed.
                        valid = handleMultiPartForm();
                    } else {
                        valid = handleStandardForm();
                    }
                    if (valid) {
                        valid = createEntities();
                    }
                    if (valid) {
                        // After a successful build, the steps run in this order: update the user,
                        // save, apply create rules, record feedback, then notify. Feedback and
                        // notification rely on the saved wrapper.
                        updateUser();
                        saveEntities();
                        applyCreateRules();
                        updateFeedback();
                        notifyModified();
                        // Regular browsers, outside the blank view, get the success response.
                        // Other clients, and the blank view, get a normal GET rendering, which
                        // shows only the new item because the wrapper is now saved.
                        if (isStandardWebBrowser() && !view.equals("blank")) {
                            acceptRepresentationSuccess();
                        } else {
                            super.handleGet();
                        }
                    } else {
                        badRequest();
                    }
                } else {
                    notAuthorized();
                }
            } else {
                badRequest();
            }
        }
    }

    protected void initSubmissionWrapper() {
        ClientInfo clientInfo = getRequest().getClientInfo();
        Reference referrerRef = getRequest().getReferrerRef();
        Reference resourceRef = getRequest().getResourceRef();
        // Records who submitted, where from, and under which content and definition. A missing
        // referrer is passed as null, while the resource reference is assumed present.
        submissionWrapper.initForCreate(
                user,
                contentBrowser.getRelationshipDefinition(),
                contentBrowser.getContent(),
                clientInfo.getAddress(),
                clientInfo.getAgent(),
                referrerRef == null ? null : referrerRef.toString(),
                resourceRef.toString());
        // The helper is initialised with the wrapper before createEntities uses it.
        submissionHelper.init(submissionWrapper);
    }

    protected boolean createEntities() {
        return submissionHelper.createEntities(submissionWrapper);
    }

    protected void saveEntities() {
        submissionHelper.saveEntities(submissionWrapper);
    }

    protected void applyCreateRules() {
        submissionHelper.applyCreateRules(submissionWrapper);
    }

    protected void updateFeedback() {
        // Feedback is recorded only for a saved submission, naming the new content and
        // relationship.
        if (submissionWrapper.isSaved()) {
            updateFeedback(submissionWrapper.getContentB(), submissionWrapper.getRelationship());
        }
    }

    protected void notifyModified() {
        submissionHelper.notifyModified(submissionWrapper);
    }

    protected void acceptRepresentationSuccess() {
        if (submissionWrapper.isSaved()) {
            // A saved submission reports the new item's path; otherwise success gets no path.
            success(path + "/" + submissionWrapper.getRelationship().getSideB().getResolvedPath());
        } else {
            success();
        }
    }

    protected boolean handleMultiPartForm() {
        log.debug("handleMultiPartForm");
        if (fileItems != null) {
            // Only plain form fields become string parameters; file parts are skipped here.
            for (FileItem fileItem : fileItems) {
                if (fileItem.isFormField()) {
                    submissionWrapper.addStringParameter(fileItem.getFieldName(), fileItem.getString());
                }
            }
            return true;
        }
        return false;
    }

    protected boolean handleStandardForm() {
        log.debug("handleStandardForm");
        Form form = getForm();
        // All form values are copied first, so the extension hook sees them already in the
        // wrapper, and its result decides validity.
        submissionWrapper.addStringParameters(form.getValuesMap());
        return handleStandardFormExtension(form);
    }

    /**
     * Allow extension classes to do something different in case a normal form is submitted.
     *
     * @param form (normal) form
     * @return Boolean to indicate success or failure
     */
    protected boolean handleStandardFormExtension(Form form) {
        return true;
    }

    protected boolean handleSearchForm() {
        return false;
    }

    protected FeedsTreeConfiguration getFeedsTreeConfiguration() {
        // Loads relationships only when none are loaded yet; an empty page is queried again on
        // each call.
        if ((relationships == null) || relationships.isEmpty()) {
            getRelationships(contentBrowser.getContent(), contentBrowser.getRelationshipDefinition());
        }
        // Builds the feed configuration from the loaded relationships, the request's resource
        // path, the view and the environment.
        return new FeedsTreeConfiguration(null, relationships, null, null, propertiesHolder, getRequest().getResourceRef().getPath(), view, environment);
    }

    public boolean allowPut() {
        return false;
    }

    public boolean allowDelete() {
        return false;
    }
}
