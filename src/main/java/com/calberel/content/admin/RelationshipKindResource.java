/*
 * Exposes one relationship kind as a REST resource for viewing, editing and deleting. The kind is
 * addressed by content definition, relationship definition and kind uids in the request path. init
 * hands the three uids to the shared ContentDefinitionAdmin component, which resolves the objects.
 * isValid then requires all three to resolve, and every later method reads them back from that
 * component. GET renders through relationshipKind.ftl, JSON or XML; PUT overwrites the kind's
 * names, categories and default flag; DELETE detaches the kind from its definition and then
 * removes it. Each handler first checks the matching permission from getRelationshipKindActions.
 */
package com.calberel.content.admin;

import com.calberel.content.DefinitionService;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipKind;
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

/**
 * EVENT scope gives one instance per request, so the uids set in init apply only to that request.
 */
@Scope(ScopeType.EVENT)
@Name("relationshipKindResource")
public class RelationshipKindResource extends BaseResource {

    private final static Logger log = Logger.getLogger(RelationshipKindResource.class);

    @In(create = true)
    private DefinitionService definitionService;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    @In
    private User user;

    public RelationshipKindResource() {
    }

    public RelationshipKindResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // All three path attributes must be present, since toString on a missing attribute throws
        // NullPointerException before isValid can reject the request.
        this.contentDefinitionAdmin.setRelationshipDefinitionUid(request.getAttributes().get("relationshipDefinitionUid").toString());
        this.contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
        this.contentDefinitionAdmin.setRelationshipKindUid(request.getAttributes().get("relationshipKindUid").toString());
    }

    @Override
    public boolean isValid() {
        // getJSONObject, getElement and the handlers dereference these objects without null
        // checks, so they depend on this check passing first.
        return super.isValid() &&
                (this.contentDefinitionAdmin.getContentDefinition() != null) &&
                (this.contentDefinitionAdmin.getRelationshipDefinition() != null) &&
                (this.contentDefinitionAdmin.getRelationshipKind() != null);
    }

    public String getTemplatePath() {
        return "relationshipKind.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("relationshipKind", this.contentDefinitionAdmin.getRelationshipKind());
        values.put("relationshipDefinition", this.contentDefinitionAdmin.getRelationshipDefinition());
        values.put("contentDefinition", this.contentDefinitionAdmin.getContentDefinition());
        values.put("contentDefinitionAdmin", this.contentDefinitionAdmin);
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("relationshipKind", this.contentDefinitionAdmin.getRelationshipKind().getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("RelationshipKindResource");
        element.appendChild(this.contentDefinitionAdmin.getRelationshipKind().getElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // Only the view permission is checked here; the rendering itself is left to
        // BaseResource.handleGet.
        if (this.contentDefinitionAdmin.getRelationshipKindActions().isAllowView()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    public boolean allowPut() {
        return true;
    }

    public void storeRepresentation(Representation entity) {
        log.debug("storeRepresentation");
        if (this.contentDefinitionAdmin.getRelationshipKindActions().isAllowModify()) {
            boolean modified = false;
            RelationshipKind relationshipKind = this.contentDefinitionAdmin.getRelationshipKind();
            Form form = getForm();
            // The presence of rknameA gates the whole update. When it is sent, all five fields are
            // overwritten, and any that is missing becomes null because getFirstValue returns null
            // for an absent name.
            if (form.getNames().contains("rknameA")) {
                relationshipKind.setNameA(form.getFirstValue("rknameA"));
                relationshipKind.setNameB(form.getFirstValue("rknameB"));
                relationshipKind.setCategoryA(form.getFirstValue("rkcategoryA"));
                relationshipKind.setCategoryB(form.getFirstValue("rkcategoryB"));
                // Boolean.valueOf yields true only for "true" in any letter case; "yes", "1" or an
                // absent rkdefault all give false.
                relationshipKind.setDefaultKind(Boolean.valueOf(form.getFirstValue("rkdefault")));
                modified = true;
            }
            if (modified) {
                this.definitionService.save(relationshipKind);
            }
            // success is reported even when nothing was saved because rknameA was absent.
            success();
        } else {
            notAuthorized();
        }
    }

    public boolean allowDelete() {
        return true;
    }

    public void removeRepresentations() {
        log.debug("removeRepresentations");
        if (this.contentDefinitionAdmin.getRelationshipKindActions().isAllowDelete()) {
            RelationshipDefinition rd = this.contentDefinitionAdmin.getRelationshipDefinition();
            // A kind not listed under this definition is left untouched, yet the request still
            // succeeds.
            if (rd.getRelationshipKinds().contains(this.contentDefinitionAdmin.getRelationshipKind())) {
                // The definition's list is updated and saved before the kind is removed, so the
                // saved definition no longer lists the kind by the time the kind is deleted.
                rd.getRelationshipKinds().remove(this.contentDefinitionAdmin.getRelationshipKind());
                this.definitionService.save(rd);
                this.definitionService.remove(this.contentDefinitionAdmin.getRelationshipKind());
            }
            success();
        } else {
            notAuthorized();
        }
    }
}
