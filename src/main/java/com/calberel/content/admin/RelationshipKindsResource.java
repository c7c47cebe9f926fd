/*
 * Serves the collection of relationship kinds under a relationship definition of a content
 * definition: GET lists kinds and POST creates one. init passes the content and relationship
 * definition uids to the shared ContentDefinitionAdmin, and isValid requires both to resolve.
 * Permissions come from that component's getRelationshipKindActions. The listing is fetched from
 * DefinitionService for the injected Environment rather than read from the relationship
 * definition, while a POST ties the new kind to that definition. acceptRepresentation keeps the
 * created kind in a field so the JSON and XML output of the same POST can return it.
 */
package com.calberel.content.admin;

import com.calberel.content.DefinitionService;
import com.calberel.content.RelationshipKind;
import com.calberel.kiwi.Environment;
import com.calberel.utils.BaseResource;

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
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Scope(ScopeType.EVENT)
@Name("relationshipKindsResource")
public class RelationshipKindsResource extends BaseResource {

    private final static Logger log = Logger.getLogger(RelationshipKindsResource.class);

    @In(create = true)
    private DefinitionService definitionService;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    @In
    private Environment environment;

    /**
     * Set only by a successful acceptRepresentation; it is read back when the POST response is
     * built.
     */
    private RelationshipKind newRelationshipKind;

    public RelationshipKindsResource() {
    }

    public RelationshipKindsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Both path attributes must be present, since toString on a missing one throws
        // NullPointerException.
        this.contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
        this.contentDefinitionAdmin.setRelationshipDefinitionUid(request.getAttributes().get("relationshipDefinitionUid").toString());
    }

    @Override
    public boolean isValid() {
        return super.isValid() &&
                (this.contentDefinitionAdmin.getRelationshipDefinition() != null) &&
                (this.contentDefinitionAdmin.getContentDefinition() != null);
    }

    public String getTemplatePath() {
        return "relationshipKinds.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        // The template receives the environment-wide list from DefinitionService, not the
        // relationship definition's own kinds.
        List<RelationshipKind> relKinds = this.definitionService.getRelationshipKinds(this.environment);
        values.put("relationshipKinds", relKinds);
        values.put("contentDefinitionAdmin", this.contentDefinitionAdmin);
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // Output depends on the method: GET gives the full list, POST gives the kind just created,
        // and any other method gives an empty object.
        if (isGet()) {
            List<RelationshipKind> relKinds = this.definitionService.getRelationshipKinds(this.environment);
            JSONArray rkArr = new JSONArray();
            for (RelationshipKind rk : relKinds) {
                rkArr.put(rk.getJSONObject());
            }
            obj.put("relationshipKinds", rkArr);
        } else if (isPost()) {
            obj.put("relationshipKind", this.newRelationshipKind.getJSONObject());
        }
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("RelationshipKindsResource");
        if (isGet()) {
            List<RelationshipKind> kinds = this.definitionService.getRelationshipKinds(this.environment);
            Element relationshipKindsElement = document.createElement("RelationshipKinds");
            for (RelationshipKind rk : kinds) {
                // Listed kinds use the two-argument getElement with false, while the created kind
                // below uses the single-argument form.
                relationshipKindsElement.appendChild(rk.getElement(document, false));
            }
            element.appendChild(relationshipKindsElement);
        } else if (isPost()) {
            element.appendChild(this.newRelationshipKind.getElement(document));
        }
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // Listing checks the list permission, not the view permission that the single-kind
        // resource checks.
        if (this.contentDefinitionAdmin.getRelationshipKindActions().isAllowList()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    public boolean allowPost() {
        return true;
    }

    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
        if (this.contentDefinitionAdmin.getRelationshipKindActions().isAllowCreate()) {
            Form form = getForm();
            // nameA is the only required field. categoryA, nameB and categoryB may be absent and
            // then reach the constructor as null, and a missing default gives false.
            if (form.getFirstValue("nameA") != null) {
                // Constructor arguments run nameA, categoryA, nameB, categoryB, then the default
                // flag, and tie the kind to the relationship definition resolved in init.
                this.newRelationshipKind = new RelationshipKind(this.contentDefinitionAdmin.getRelationshipDefinition(),
                        form.getFirstValue("nameA"),
                        form.getFirstValue("categoryA"),
                        form.getFirstValue("nameB"),
                        form.getFirstValue("categoryB"),
                        Boolean.valueOf (form.getFirstValue("default")));
                this.definitionService.save(this.newRelationshipKind);
                success();
            } else {
                badRequest();
            }
        } else {
            notAuthorized();
        }
    }
}
