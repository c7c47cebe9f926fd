/*
 * Exposes one relationship, identified by relationshipUid, for admin viewing, status changes and
 * trashing. init passes the uid to the shared ContentAdminBrowser, which resolves the relationship
 * that every other method reads back. isValid rejects the request when the relationship does not
 * resolve. Both write handlers record the user as modifier and tell ContentIndexService that the
 * relationship's side B was modified. Deleting is a status change to TRASH, not a removal.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentStatus;
import com.calberel.content.Relationship;
import com.calberel.content.index.ContentIndexService;
import com.calberel.kiwi.User;
import com.calberel.utils.BaseResource;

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

@Scope(ScopeType.EVENT)
@Name("adminRelationshipResource")
public class RelationshipResource extends BaseResource {

    private final static Logger log = Logger.getLogger(RelationshipResource.class);

    @In(create = true)
    private ContentAdminBrowser contentAdminBrowser;

    @In(create = true)
    private ContentIndexService contentIndexService;

    @In
    User user;

    public RelationshipResource() {
    }

    public RelationshipResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // A missing relationshipUid attribute makes toString throw NullPointerException.
        this.contentAdminBrowser.setRelationshipUid(request.getAttributes().get("relationshipUid").toString());
    }

    @Override
    public boolean isValid() {
        return super.isValid() && (this.contentAdminBrowser.getRelationship() != null);
    }

    public String getTemplatePath() {
        return "relationship.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("relationship", this.contentAdminBrowser.getRelationship());
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("relationship", this.contentAdminBrowser.getRelationship().getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("RelationshipResource");
        // Only the relationship's identity element is emitted, not a full element.
        element.appendChild(this.contentAdminBrowser.getRelationship().getIdentityElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        if (this.contentAdminBrowser.getRelationshipActions().isAllowView()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    public boolean allowPut() {
        return true;
    }

    /**
     * The response is sent whether or not the status actually changed.
     */
    public void put(Representation entity) {
        log.debug("put");
        if (this.contentAdminBrowser.getRelationshipActions().isAllowModify()) {
            boolean modified = false;
            Relationship relationship = this.contentAdminBrowser.getRelationship();
            Form form = getForm();
            // Only status is editable. The value must equal a ContentStatus constant name exactly,
            // since enum valueOf is case-sensitive. An unknown name throws
            // IllegalArgumentException, which is swallowed, so modified stays false and nothing
            // else changes.
            if (form.getFirstValue("status") != null) {
                try {
                    relationship.setStatus(ContentStatus.valueOf(form.getFirstValue("status")));
                    modified = true;
                } catch (IllegalArgumentException e) {
                }
            }
            if (modified) {
                relationship.setModifiedBy(user);
                // Side B is passed to the index service after a status change, as in delete.
                this.contentIndexService.notifyModified(relationship.getSideB());
            }
            // A browser gets the plain success response, while other clients get the updated
            // relationship rendered through the GET path.
            if (isStandardWebBrowser()) {
                success();
            } else {
                super.handleGet();
            }
        } else {
            notAuthorized();
        }
    }

    public boolean allowDelete() {
        return true;
    }

    public void delete() {
        log.debug("delete");
        if (this.contentAdminBrowser.getRelationshipActions().isAllowDelete()) {
            Relationship relationship = this.contentAdminBrowser.getRelationship();
            relationship.setModifiedBy(user);
            // A soft delete: the relationship keeps existing with TRASH status, and side B is
            // reported to the index as in put.
            relationship.setStatus(ContentStatus.TRASH);
            this.contentIndexService.notifyModified(relationship.getSideB());
            success();
        } else {
            notAuthorized();
        }
    }
}
