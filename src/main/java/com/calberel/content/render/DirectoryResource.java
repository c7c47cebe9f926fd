/*
 * Serves a paged, searchable listing of the items on one B side of the root content definition,
 * taken from a content index, with an RSS feed of recent additions as an alternative view. init
 * builds the index query from the request parameters and resolves the relationship definition, its
 * properties and the index. isValid then decides whether rendering can go ahead. Template values,
 * JSON output and the feed all read that index. getFeed replaces the shared query field with its
 * own newest-first query.
 */
package com.calberel.content.render;

import com.calberel.content.AddressTrackerService;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentStatus;
import com.calberel.content.DefinitionService;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.index.ContentIndexEntry;
import com.calberel.content.index.ContentIndexQuery;
import com.calberel.content.index.ContentIndexService;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.utils.Pager;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedOutput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("directoryResource")
@Scope(ScopeType.EVENT)
public class DirectoryResource extends RenderResource {

    private static final Logger log = Logger.getLogger(DirectoryResource.class);

    @In(create = true)
    protected DefinitionService definitionService;
    @In(create = true)
    protected ContentIndexService contentIndexService;
    @In(create = true)
    protected AddressTrackerService addressTrackerService;

    protected RelationshipDefinition relationshipDefinition;
    protected PropertiesHolder propertiesHolder;
    protected ContentIndex index;
    /**
     * Taken from the superclass after setPage, and shared with the query so index results follow
     * the requested page.
     */
    protected Pager pager;
    protected ContentIndexQuery query;

    public DirectoryResource() {
        super();
    }

    public DirectoryResource(Context aContext, Request aRequest, Response aResponse) {
        super(aContext, aRequest, aResponse);
    }

    /**
     * Properties go from the root definition to the relationship definition to its B content
     * definition, so each later set can override the one before.
     */
    @Override
    public void init(Context aContext, Request aRequest, Response aResponse) {
        super.init(aContext, aRequest, aResponse);
        setPage(aRequest);
        this.pager = getPager();

        propertiesHolder = new PropertiesHolder();

        // Missing parameters default to an empty search, sorting by "value" ascending and no
        // excluded UIDs.
        Form form = aRequest.getResourceRef().getQueryAsForm();
        query = new ContentIndexQuery();
        query.setPager(pager);
        query.setSearch(form.getFirstValue("search", ""));
        query.setSortBy(form.getFirstValue("sortBy", "value"));
        query.setSortOrder(form.getFirstValue("sortOrder", "ASC"));
        query.setExcludeUIDs(form.getFirstValue("excludeUIDs", ""));

        ContentDefinition rootContentDefinition = definitionService.getRootContentDefinition(environment);
        if (rootContentDefinition != null) {
            // get ContentDefinition properties
            propertiesHolder.setDefinitionProperties(rootContentDefinition);
            // try and get RelationshipDefinition (will handle only one level)
            String varPlural = (String) aRequest.getAttributes().get("varPlural");
            // Only a single level below the root is resolved; without a "varPlural" request
            // attribute index stays null.
            if (varPlural != null) {
                relationshipDefinition = rootContentDefinition.getBRelationshipDefinitionByVarPlural(varPlural);
                if (relationshipDefinition != null) {
                    // get RelationshipDefinition and it's ContentDefinition B side properties
                    propertiesHolder.setDefinitionProperties(relationshipDefinition);
                    propertiesHolder.setDefinitionProperties(relationshipDefinition.getContentDefinitionB());
                    // get index
                    index = contentIndexService.getContentIndex(relationshipDefinition.getSideB());
                }
            }
        }
    }

    @Override
    public boolean isValid() {
        // index is set only after relationshipDefinition is found, so a valid resource has both
        // non-null, which the rendering methods below rely on.
        return super.isValid() && (index != null);
    }

    public String getTemplatePath() {
        return "directory/directory.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        // Entries are fetched with the request's query, so search, sort and paging all apply.
        List<ContentIndexEntry> entries = index.getEntriesExact(query);
        Map<String, Object> values = super.getTemplateValues();
        values.put("relationshipDefinition", relationshipDefinition);
        values.put("contentDefinition", relationshipDefinition.getContentDefinitionB());
        values.put("entries", entries);
        values.put("pager", pager);
        values.put("query", query);
        values.put("addressTracker",
                addressTrackerService.getAddressTracker(getRequest().getClientInfo().getAddress(), environment));
        values.put("permissions", permissions);
        values.put("propertiesHolder", propertiesHolder);
        return values;
    }

    @Override
    public Representation represent(Variant variant) throws ResourceException {
        Representation representation;
        // Only view=rss switches to the feed; any other value, or none, uses the superclass
        // rendering.
        if ((getForm().getFirstValue("view") != null) && getForm().getFirstValue("view").equals("rss")) {
            representation = getRSSRepresentation(variant);
        } else {
            representation = super.represent(variant);
        }
        return representation;
    }

    /**
     * Uses the same query and pager as the template path, so the JSON and HTML listings match.
     */
    public JSONObject getJSONObject() throws JSONException {
        List<ContentIndexEntry> entries = index.getEntriesExact(query);
        JSONObject obj = new JSONObject();
        obj.put("user", user.getJSONObject(false));
        obj.put("relationshipDefinition", relationshipDefinition.getJSONObject());
        obj.put("contentDefinition", relationshipDefinition.getContentDefinitionB().getJSONObject());
        JSONArray entriesArr = new JSONArray();
        for (ContentIndexEntry entry : entries) {
            entriesArr.put(entry.getJSONObject());
        }
        obj.put("entries", entriesArr);
        obj.put("pager", pager.getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        // Empty marker element; the listing itself is not written into the DOM here.
        return document.createElement("DirectoryResource");
    }

    protected SyndFeed getFeed(String feedType) {
        SyndFeed feed = new SyndFeedImpl();
        feed.setTitle("The latest additions");
        feed.setLink(getRequest().getResourceRef().getHostIdentifier());
        feed.setDescription(feed.getTitle());
        feed.setAuthor(environment.getOwner());
        feed.setCopyright(environment.getOwner());
        feed.setFeedType(feedType);

        // Overwrites the request query, so the feed ignores search and paging and lists by
        // creation date, newest first.
        query = new ContentIndexQuery();
        query.setSortBy("created");
        query.setSortOrder("DESC");
        List<ContentIndexEntry> entries = index.getEntriesExact(query);
        List<SyndEntry> items = new ArrayList<SyndEntry>();
        // Stub entries are skipped before counting, so up to max non-stub entries are used.
        int max = environment.getItemsPerFeed();
        int count = 0;
        for (ContentIndexEntry entry : entries) {
            if (entry.getStatus() == ContentStatus.STUB) {
                continue;
            }
            // Example with max 2 and entries stub, A, stub, B, C: A and B are added, and C raises
            // count to 3 and stops the loop; with max 0 the feed has no items.
            count++;
            if (count > max) {
                break; // break out of the loop only after the stubs have been skipped
            }
            SyndEntry item = new SyndEntryImpl();
            item.setPublishedDate(entry.getValueDate());
            item.setTitle(entry.getValueTextShort());
            item.setLink(entry.getFullPath());
            SyndContent description = new SyndContentImpl();
            description.setType("text/plain");
            description.setValue("A new profile for " + entry.getValueTextShort() + " has been added.");
            item.setDescription(description);
            items.add(item);
        }

        feed.setEntries(items);
        return feed;
    }

    public Representation getRSSRepresentation(Variant variant) {
        // determine feed type
        String feedType = getRequest().getResourceRef().getQueryAsForm().getFirstValue("rss", "rss_2.0");
        // An unknown "rss" value falls back to "rss_2.0" rather than failing the request.
        if (!FEED_TYPES.contains(feedType)) {
            feedType = "rss_2.0";
        }

        // output the feed
        SyndFeedOutput out = new SyndFeedOutput();
        try {
            return new DomRepresentation(MediaType.APPLICATION_XML, out.outputW3CDom(getFeed(feedType)));
        } catch (FeedException e) {
            log.error("Caught FeedException: " + e);
            // The caller gets null with status 500, not an exception.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            return null;
        }
    }

    /**
     * Gives the superclass the definition resolved in init, or null when varPlural did not match.
     */
    @Override
    protected RelationshipDefinition getRelationshipDefinition() {
        return relationshipDefinition;
    }

    @Override
    protected PropertiesHolder getPropertiesHolder() {
        return propertiesHolder;
    }
}
