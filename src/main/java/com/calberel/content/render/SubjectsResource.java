/*
 * Lists the side-B contents of the current relationship definition from a content index, filtered
 * by first letter, paged and sorted from query parameters, and renders them as a template, as JSON
 * or as XML. init turns the query string into a ContentIndexQuery and looks up the index. isValid
 * rejects the request when no index was found, so the later methods rely on index and
 * relationshipDefinition being set. The JSON and XML outputs switch to the newly created content
 * and relationship once the inherited submissionWrapper reports that it was saved.
 */
package com.calberel.content.render;

import com.calberel.content.RelationshipDefinition;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.index.ContentIndexEntry;
import com.calberel.content.index.ContentIndexQuery;
import com.calberel.utils.Pager;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("subjectsResource")
@Scope(ScopeType.EVENT)
public class SubjectsResource extends CollectionResource {

    private static final Logger log = Logger.getLogger(SubjectsResource.class);

    /**
     * Set in init; when the browser has no definition it stays null, index stays null too, and
     * isValid fails.
     */
    protected RelationshipDefinition relationshipDefinition;
    protected ContentIndex index;
    protected Pager pager;
    protected ContentIndexQuery query;
    protected String letter;

    public SubjectsResource() {
        super();
    }

    public SubjectsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // paging, letter filter and sorting (default: value ASC)
        Form form = request.getResourceRef().getQueryAsForm();
        this.pager = getPager();
        // The letter defaults to "A" when absent. An empty value is left as it is; otherwise only
        // its first character is kept and upper-cased, so "zebra" gives "Z".
        this.letter = form.getFirstValue("letter", "A");
        if (!this.letter.isEmpty()) {
            this.letter = this.letter.substring(0, 1).toUpperCase();
        }
        query = new ContentIndexQuery();
        query.setPager(pager);
        query.setLetter(this.letter);
        // Sort field and order default to "value" and "ASC" and are passed to the query without
        // checking.
        query.setSortBy(form.getFirstValue("sortBy", "value"));
        query.setSortOrder(form.getFirstValue("sortOrder", "ASC"));
        this.relationshipDefinition = contentBrowser.getRelationshipDefinition();
        if (this.relationshipDefinition != null) {
            // The index is chosen by side B of the relationship definition.
            this.index = contentIndexService.getContentIndex(relationshipDefinition.getSideB());
        }
    }

    @Override
    public boolean isValid() {
        // Guards every later use of index and relationshipDefinition.
        return super.isValid() && (index != null);
    }

    @Override
    public String getTemplatePath() {
        return "subjects/subjects.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        List<ContentIndexEntry> entries = index.getEntries(query);
        // Starts from getBaseTemplateValues rather than the parent's full template values.
        Map<String, Object> values = super.getBaseTemplateValues();
        values.put("view", view);
        values.put("propertiesHolder", propertiesHolder);
        values.put("letter", letter);
        values.put("relationshipDefinition", relationshipDefinition);
        values.put("contentDefinition", relationshipDefinition.getContentDefinitionB());
        values.put("entries", entries);
        values.put("pager", pager);
        values.put("query", query);
        values.put("permissions", permissions);
        values.put("addressTracker", addressTrackerService.getAddressTracker(getRequest().getClientInfo().getAddress(), environment));
        return values;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // Before a save the output is the current letter page with its pager; after a save it
        // holds only the new content and relationship.
        if (!submissionWrapper.isSaved()) {
            List<ContentIndexEntry> entries = index.getEntries(query);
            obj.put("letter", letter);
            obj.put("user", user.getJSONObject(false));
            obj.put("relationshipDefinition", relationshipDefinition.getJSONObject());
            obj.put("contentDefinition", relationshipDefinition.getContentDefinitionB().getJSONObject());
            JSONArray entriesArr = new JSONArray();
            for (ContentIndexEntry entry : entries) {
                entriesArr.put(entry.getJSONObject());
            }
            obj.put("entries", entriesArr);
            obj.put("pager", pager.getJSONObject());
        } else {
            obj.put("newContent", submissionWrapper.getContentB().getJSONObject());
            obj.put("newRelationship", submissionWrapper.getRelationship().getJSONObject());
        }
        return obj;
    }

    @Override
    public Element getElement(Document document) {
        // The element has no children unless a save happened; the listing itself is never added.
        Element contentsElem = document.createElement("CollectionResource");
        if (submissionWrapper.isSaved()) {
            contentsElem.appendChild(submissionWrapper.getContentB().getElement(document, "NewContent"));
            contentsElem.appendChild(submissionWrapper.getRelationship().getElement(document, "NewRelationship"));
        }
        return contentsElem;
    }
}
