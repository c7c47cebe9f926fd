/*
 * Handles one property sheet group, which belongs either to a content definition or, when the
 * route also names a relationship definition, to that relationship definition. init loads the uids
 * into ContentDefinitionAdmin, and isValid requires the group uid in the URL to equal the uid of
 * the group attached to the chosen owner. GET renders the group as a template, JSON or XML, and
 * PUT updates its default name. DELETE unlinks the group from its owner, saves the owner and
 * removes the group. Each operation is gated by the property-sheet actions.
 */
package com.calberel.content.admin;

import com.calberel.content.DefinitionService;
import com.calberel.content.PropertySheetGroup;
import com.calberel.content.RelationshipType;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.BaseResource;

import java.util.ArrayList;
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

@Name("propertySheetGroupResource")
@Scope(ScopeType.EVENT)
public class PropertySheetGroupResource extends BaseResource {

    private static final Logger log = Logger.getLogger(PropertySheetGroupResource.class);

    @In(create = true)
    private DefinitionService definitionService;
    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    @In
    private User user;
    @In
    Environment environment;

    public PropertySheetGroupResource() {
        super();
    }

    public PropertySheetGroupResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, org.restlet.data.Request request, Response response) {
        super.init(context, request, response);
        // contentDefinitionUid and propertySheetGroupUid are mandatory route attributes, and
        // either one missing throws NullPointerException here.
        contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
        // The relationship uid is optional, so when it is absent the setter is skipped. The class
        // branches on a null relationship definition to use the content definition as owner.
        if(request.getAttributes().get("relationshipDefinitionUid") != null)
        contentDefinitionAdmin.setRelationshipDefinitionUid(request.getAttributes().get("relationshipDefinitionUid").toString());
        contentDefinitionAdmin.setPropertySheetGroupUid(request.getAttributes().get("propertySheetGroupUid").toString());
    }

    @Override
    public boolean isValid() {
        boolean valid = super.isValid();
        // The group must be the one its owner holds, not merely exist. With uid g1 in the URL and
        // the owner's group uid g2, the resource is invalid even if g1 is a real group.
        if(contentDefinitionAdmin.getRelationshipDefinition()==null)
            valid = valid && (contentDefinitionAdmin.getContentDefinition() != null) && (contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup() != null) && (contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup().getUid().equals(contentDefinitionAdmin.getPropertySheetGroupUid()));
        else
            valid = valid && (contentDefinitionAdmin.getRelationshipDefinition() != null) && (contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup() != null) && (contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup().getUid().equals(contentDefinitionAdmin.getPropertySheetGroupUid()));

        return valid;
    }

    public String getTemplatePath() {
        return "propertySheetGroup.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("propertySheetGroup", contentDefinitionAdmin.getPropertySheetGroup());
        // Copied into an ArrayList so the template gets an indexed List whatever collection
        // getPropertySheets returns.
        values.put("propertySheets", new ArrayList<>(contentDefinitionAdmin.getPropertySheetGroup().getPropertySheets()));
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        // The template also receives the relationship type choices and both possible owners, one
        // of which may be null.
        values.put("relationshipTypes", RelationshipType.getRelationshipTypeChoices());
        values.put("contentDefinition", contentDefinitionAdmin.getContentDefinition());
        values.put("relationshipDefinition", contentDefinitionAdmin.getRelationshipDefinition());
        contentDefinitionAdmin.getRelationshipDefinition();
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // JSON nests the group under propertySheetGroup, while XML wraps the group's element in a
        // PropertySheetGroup element.
        obj.put("propertySheetGroup", contentDefinitionAdmin.getPropertySheetGroup().getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("PropertySheetGroup");
        element.appendChild(contentDefinitionAdmin.getPropertySheetGroup().getElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        if (contentDefinitionAdmin.getPropertySheetActions().isAllowView()) {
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
        if (contentDefinitionAdmin.getPropertySheetActions().isAllowModify()) {
            PropertySheetGroup psg = contentDefinitionAdmin.getPropertySheetGroup();
            Form form = getForm();
            // defaultName is the only editable field, so a PUT without it changes nothing and
            // still answers success.
            if (form.getNames().contains("defaultName")) {
                psg.setDefaultName(form.getFirstValue("defaultName"));
            }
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
        if (contentDefinitionAdmin.getPropertySheetActions().isAllowDelete()) {
            // The owner is chosen the same way as in isValid. Its link is cleared and the owner
            // saved before the group is removed, so the owner no longer refers to the group at the
            // moment it goes away.
            if(contentDefinitionAdmin.getRelationshipDefinition()==null){
                contentDefinitionAdmin.getContentDefinition().setPropertySheetGroup(null);
                definitionService.save(contentDefinitionAdmin.getContentDefinition());
                definitionService.remove(contentDefinitionAdmin.getPropertySheetGroup());
            }
            else{
                contentDefinitionAdmin.getRelationshipDefinition().setPropertySheetGroup(null);
                definitionService.save(contentDefinitionAdmin.getRelationshipDefinition());
                definitionService.remove(contentDefinitionAdmin.getPropertySheetGroup());
            }
            success();
        } else {
            notAuthorized();
        }
    }
}
