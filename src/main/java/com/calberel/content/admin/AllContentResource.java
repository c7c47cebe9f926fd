/*
 * A Restlet resource, event scoped in Seam, lists relationships for moderation and applies one
 * status to many of them at once. Every request first passes through init, which sets the page and
 * has ContentAdminBrowser resolve the cookie-backed ContentFilter. GET renders allcontent.ftl with
 * the filter, pager, definitions, index and results, but only when the browser's relationship
 * actions allow listing. POST reads the same filter again and queries ContentService with it, so a
 * bulk change reaches the rows the listing would show: the current page, or every filtered row.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentFilter;
import com.calberel.content.ContentService;
import com.calberel.content.DefinitionService;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.index.ContentIndexService;
import com.calberel.content.tree.ContentTreeService;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.BaseResource;
import com.calberel.utils.Pager;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides the master report on all relationships
 */
@SuppressWarnings("unchecked")
@Name("adminAllContentResource")
@Scope(ScopeType.EVENT)
public class AllContentResource extends BaseResource {

    private static final Logger log = Logger.getLogger(AllContentResource.class);

    @In(create=true)
    protected ContentService contentService;

    @In(create = true)
    private ContentAdminBrowser contentAdminBrowser;

    @In(create = true)
    private DefinitionService definitionService;

    @In
    private Environment environment;

    @In(create = true)
    protected ContentTreeService contentTreeService;

    @In(create = true)
    private ContentIndexService contentIndexService;

    @In
    User user;

    public AllContentResource() {
        super();
    }

    public AllContentResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        setPage(request);
        Form form = request.getResourceRef().getQueryAsForm();
        // The returned filter is discarded here. The call matters because a first visit creates
        // the filter and sets its cookie on the response before any handler runs.
        contentAdminBrowser.getContentFilter(request, response, form);
    }

    public boolean isValid() {
        return super.isValid();
    }

    public String getTemplatePath() {
        return "allcontent.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        Form form = getForm();
        ContentFilter filter = contentAdminBrowser.getContentFilter(getRequest(), getResponse(), form);
        // Items per page come from the environment. This one pager is both handed to the template
        // and used to bound the moderation query below.
        Pager pager = getPager(this.environment.getItemsPerPage().intValue());
        values.put("form", form);
        values.put("pager", pager);
        values.put("browser", contentAdminBrowser);
        values.put("filter", filter);
        values.put("contentDefs", definitionService.getContentDefinitions(environment));

        // The index stays null when the environment has no root content definition, so the
        // template receives a null "index" in that case.
        ContentIndex index = null;
        ContentDefinition rootContentDefinition = definitionService.getRootContentDefinition(environment);
        if (rootContentDefinition != null) {
            // The index is taken from side B of the root definition's relationship whose plural
            // var is "People".
            RelationshipDefinition relationshipDefinition = rootContentDefinition.getBRelationshipDefinitionByVarPlural("People");
            index = contentIndexService.getContentIndex(relationshipDefinition.getSideB());
        }
        values.put("index", index);

        values.put("results", contentService.getRelationshipsForModeration(environment, filter, pager));

        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        return new JSONObject();
    }

    public Element getElement(Document document) {
        return document.createElement("AllContentResource");
    }

    public void handleGet() {
        // Without the list permission from the browser's relationship ResourceActions, the
        // response is notAuthorized and no template is rendered.
        if (contentAdminBrowser.getRelationshipActions().isAllowList()) {
            log.debug("handleGet");
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    public boolean allowPost() {
        return true;
    }

    @Override
    public void post(Representation entity) {
        log.debug("post");
        if (contentAdminBrowser.getRelationshipActions().isAllowModify()) {
            Form form = getForm();
            ContentFilter filter = contentAdminBrowser.getContentFilter(getRequest(), getResponse(), form);
            // Both parameters must be present, otherwise the response is badRequest. Only "PAGE",
            // compared case-insensitively, limits the change to the current page; any other value
            // takes the branch that passes a null pager.
            if (form.getFirstValue("relationshipPage_ALL") != null && form.getFirstValue("relationshipStatus_ALL") != null) {
                // "ALL" or "PAGE"?
                List relationships;
                Pager pager;
                if ("PAGE".equalsIgnoreCase(form.getFirstValue("relationshipPage_ALL"))) {
                    log.debug("Modifying all filtered relationsips on page");
                    pager = getPager(environment.getItemsPerPage().intValue());
                } else {
                    log.debug("Modifying all filtered relationsips");
                    pager = null;
                }
                relationships = contentService.getRelationshipsForModeration(environment, filter, pager);
                // The query can return either plain Relationship objects or Object arrays whose
                // first element is the Relationship. Both shapes get the form's status and report
                // their side B to the index service as modified.
                for (Object o : relationships) {
                    Relationship r;
                    if (o instanceof Relationship ) {
                        r = (Relationship) o;
                        r.setStatus(form.getFirstValue("relationshipStatus_ALL"));
                        contentIndexService.notifyModified(r.getSideB());
                    } else {
                        r = (Relationship) ((Object[])o)[0];
                        r.setStatus(form.getFirstValue("relationshipStatus_ALL"));
                        contentIndexService.notifyModified(r.getSideB());
                    }
                }
                success();
            } else {
                badRequest();
            }
        } else {
            // This branch runs when the browser's relationship actions deny modification.
            notAuthorized();

        }
    }

}
