/*
 * Serves one property sheet to admin clients over REST. init copies the uids from the URL
 * attributes into the injected ContentDefinitionAdmin, which resolves the definition, group and
 * sheet that isValid, the template values and the JSON and XML output then read. GET renders the
 * sheet, PUT overwrites its name and value from form fields, and DELETE detaches it from its
 * owner's group and removes it. Each handler first checks the matching right from
 * getPropertySheetActions and answers notAuthorized when it is missing. The component is event
 * scoped, so this resolved state lasts for one request.
 */
package com.calberel.content.admin;

import com.calberel.content.DefinitionService;
import com.calberel.content.PropertySheet;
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

@Name("propertySheetResource")
@Scope(ScopeType.EVENT)
public class PropertySheetResource extends BaseResource {

    private final static Logger log = Logger.getLogger(PropertySheetResource.class);

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;
    @In(create = true)
    private DefinitionService definitionService;

    @In
    private User user;

    public PropertySheetResource() {
        super();
    }

    public PropertySheetResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // contentDefinitionUid, propertySheetGroupUid and propertySheetUid must be present,
        // because calling toString on a missing attribute throws before isValid runs.
        // relationshipDefinitionUid is optional and stays unset when absent, and the later methods
        // then treat the sheet as owned by the content definition.
        contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
        if (request.getAttributes().get("relationshipDefinitionUid") != null) {
        	contentDefinitionAdmin.setRelationshipDefinitionUid(request.getAttributes().get("relationshipDefinitionUid").toString());
        }
        contentDefinitionAdmin.setPropertySheetGroupUid(request.getAttributes().get("propertySheetGroupUid").toString());
        contentDefinitionAdmin.setPropertySheetUid(request.getAttributes().get("propertySheetUid").toString());
    }

    @Override
    public boolean isValid() {
        boolean valid = super.isValid();
        // With no relationship definition, the sheet hangs off the content definition, so that
        // definition, the group and the sheet must resolve. Otherwise the relationship definition,
        // the group and the sheet must resolve.
        if (contentDefinitionAdmin.getRelationshipDefinition() == null) {
        	// The && chain short-circuits, so once super.isValid() is false none of the lookup
        	// getters are called.
        	valid = valid && contentDefinitionAdmin.getContentDefinition() != null && contentDefinitionAdmin.getPropertySheetGroup() != null && contentDefinitionAdmin.getPropertySheet() != null;
        } else {
            valid = valid && contentDefinitionAdmin.getRelationshipDefinition() != null && contentDefinitionAdmin.getPropertySheetGroup() != null && contentDefinitionAdmin.getPropertySheet() != null;
        }
        return valid;
    }

    public String getTemplatePath() {
        return "propertySheet.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("propertySheetGroup", contentDefinitionAdmin.getPropertySheetGroup());
        values.put("propertySheet", contentDefinitionAdmin.getPropertySheet());
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        values.put("contentDefinition", contentDefinitionAdmin.getContentDefinition());
        values.put("relationshipDefinition", contentDefinitionAdmin.getRelationshipDefinition());
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // The sheet is dereferenced directly, so this relies on isValid having passed. The result
        // has the shape {"propertySheet": {...}} and carries the sheet's own JSON.
        obj.put("propertySheet", contentDefinitionAdmin.getPropertySheet().getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        // The XML form wraps the sheet's element in a PropertySheetResource root, which mirrors
        // the single-key JSON wrapper.
        Element element = document.createElement("PropertySheetResource");
        element.appendChild(contentDefinitionAdmin.getPropertySheet().getElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // Viewing needs only the view right; without it nothing is rendered.
        if (contentDefinitionAdmin.getPropertySheetActions().isAllowView()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    public boolean allowPut() {
        return true;
    }

    // The client wishes to replace the representation of a resource
    public void storeRepresentation(Representation entity) {
        log.debug("storeRepresentation");
        if (contentDefinitionAdmin.getPropertySheetActions().isAllowModify()) {
            // This is a partial update: only the fields present in the form are touched. Omitting
            // name keeps the current name, while sending name with an empty value sets it to that
            // value, because the test is on the field's presence and not on its content.
            PropertySheet propertySheet = contentDefinitionAdmin.getPropertySheet();
            Form form = getForm();
            if (form.getNames().contains("name")) {
                propertySheet.setName(form.getFirstValue("name"));
            }
            if (form.getNames().contains("val")) {
                propertySheet.setValue(form.getFirstValue("val"));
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
        	// The sheet is first taken out of the owner's group list and the owner is saved, and
        	// only then is the sheet itself removed through definitionService. The owner is the
        	// relationship definition when one was resolved and the content definition otherwise,
        	// the same split that isValid uses.
        	PropertySheet ps = contentDefinitionAdmin.getPropertySheet();
        	if (contentDefinitionAdmin.getRelationshipDefinition() == null) {
        		contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup().getPropertySheets().remove(ps);
        		definitionService.save(contentDefinitionAdmin.getContentDefinition());
        	}
        	else {
        		contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup().getPropertySheets().remove(ps);
        		definitionService.save(contentDefinitionAdmin.getRelationshipDefinition());
        	}
        	definitionService.remove(contentDefinitionAdmin.getPropertySheet());
            success();
        } else {
            notAuthorized();
        }
    }
}
