/*
 * Lists the property sheets of one property sheet group and creates new ones. The group is owned
 * by a content definition, or by a relationship definition when the URL carries a
 * relationshipDefinitionUid. init pushes the URL uids into the injected ContentDefinitionAdmin,
 * and isValid then requires the group named in the URL to have the same uid as the owner's own
 * group. GET output, whether template, JSON or XML, draws the sheets from the owner's group. POST
 * builds a sheet from form fields and keeps it in newPropertySheet so the JSON and XML output can
 * return it.
 */
package com.calberel.content.admin;

import com.calberel.content.PropertySheet;
import com.calberel.content.PropertySheetGroup;
import com.calberel.kiwi.Environment;
import com.calberel.utils.BaseResource;
import com.calberel.utils.Pager;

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
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@Name("propertySheetsResource")
@Scope(ScopeType.EVENT)

public class PropertySheetsResource extends BaseResource {

    private final static Logger log = Logger.getLogger(PropertySheetsResource.class);

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;
    @In
    private Environment environment;

    // New Resource
    private PropertySheet newPropertySheet;

    public PropertySheetsResource() {
        super();
    }

    public PropertySheetsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // contentDefinitionUid and propertySheetGroupUid are required, since toString on a missing
        // attribute throws. relationshipDefinitionUid is read only when present and decides which
        // owner the later methods use.
        contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
        if (request.getAttributes().get("relationshipDefinitionUid") != null) {
        	contentDefinitionAdmin.setRelationshipDefinitionUid(request.getAttributes().get("relationshipDefinitionUid").toString());
        }
        contentDefinitionAdmin.setPropertySheetGroupUid(request.getAttributes().get("propertySheetGroupUid").toString());
    }

    @Override
    public boolean isValid() {
        boolean valid = super.isValid();
        if (contentDefinitionAdmin.getRelationshipDefinition() == null) {
        	// The first line guards the owner and its group against null before the second line
        	// dereferences them. For example, if the content definition's group has uid g1, a URL
        	// naming g1 passes, but a URL naming some other existing group g2 fails validation.
        	valid = valid && contentDefinitionAdmin.getContentDefinition() != null && contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup() != null;
        	valid = valid && contentDefinitionAdmin.getPropertySheetGroup() != null && contentDefinitionAdmin.getPropertySheetGroup().getUid().equals(contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup().getUid());
        } else {
            // This is the same pair of checks against the relationship definition's group, applied
            // when a relationshipDefinitionUid was resolved.
            valid = valid && contentDefinitionAdmin.getRelationshipDefinition() != null && contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup() != null;
            valid = valid && contentDefinitionAdmin.getPropertySheetGroup() != null && contentDefinitionAdmin.getPropertySheetGroup().getUid().equals(contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup().getUid());
        }
        return valid;
    }

    public String getTemplatePath() {
        return "propertySheets.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        // Page size comes from the environment's items-per-page setting. The pager goes to the
        // template alongside the list of sheets.
        Pager pager = getPager(environment.getItemsPerPage().intValue());
        // Starts empty, so the template gets an empty list when the group named in the URL does
        // not resolve.
        List<PropertySheet> propertySheets = new ArrayList<>();
        if (contentDefinitionAdmin.getPropertySheetGroup() != null) {
        	if (contentDefinitionAdmin.getRelationshipDefinition() == null) {
        		// The sheets are copied out of the owner's group into a new list rather than read
        		// from the group resolved by uid. isValid has already checked that both groups
        		// carry the same uid.
        		propertySheets = new ArrayList<>(contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup().getPropertySheets());
        	} 
        	else {
        		propertySheets = new ArrayList<>(contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup().getPropertySheets());
        	}
        }
        values.put("propertySheets", propertySheets);
        values.put("propertySheetGroup", contentDefinitionAdmin.getPropertySheetGroup());
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        values.put("pager", pager);
        values.put("contentDefinition", contentDefinitionAdmin.getContentDefinition());
        values.put("relationshipDefinition", contentDefinitionAdmin.getRelationshipDefinition());
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // The body depends on the request method. GET returns the sheet list and the pager, POST
        // returns the sheet just created, and any other method yields an empty object.
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage().intValue());
            List<PropertySheet> propertySheets = new ArrayList<>();
            if (contentDefinitionAdmin.getPropertySheetGroup() != null) {
            	if (contentDefinitionAdmin.getRelationshipDefinition() == null) {
                    propertySheets = new ArrayList<>(contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup().getPropertySheets());
                } else {
                    propertySheets = new ArrayList<>(contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup().getPropertySheets());
                }
            }
            JSONArray psArr = new JSONArray();
            for (PropertySheet ps : propertySheets) {
                psArr.put(ps.getJSONObject());
            }
            obj.put("propertySheets", psArr);
            obj.put("pager", pager.getJSONObject());
        } else if (isPost()) {
            obj.put("propertySheet", newPropertySheet.getJSONObject());
        }
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("PropertySheetsResource");
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage().intValue());
            // This builds the same owner-based list as getTemplateValues and getJSONObject, so all
            // three renderings show the same sheets.
            List<PropertySheet> propertySheets = new ArrayList<>();
            if (contentDefinitionAdmin.getPropertySheetGroup() != null) {
                if (contentDefinitionAdmin.getRelationshipDefinition() == null) {
                    propertySheets = new ArrayList<>(contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup().getPropertySheets());
                } else {
                    propertySheets = new ArrayList<>(contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup().getPropertySheets());
                }
            }
            Element propertySheetsElement = document.createElement("PropertySheets");
            for (PropertySheet ps : propertySheets) {
                propertySheetsElement.appendChild(ps.getElement(document, false));
            }
            element.appendChild(propertySheetsElement);
            element.appendChild(pager.getElement(document));
        } else if (isPost()) {
            element.appendChild(newPropertySheet.getElement(document));
        }
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // Listing is gated by the list right, which is separate from the view right checked for a
        // single sheet.
        if (contentDefinitionAdmin.getPropertySheetActions().isAllowList()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    public boolean allowPost() {
        return true;
    }

    // Accept data posted as new object
    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
        // Creating a sheet here is gated by the content definition's create right.
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowCreate()) {
            Form form = getForm();
            // name is required, and without it the request is answered as bad with nothing
            // created. val is optional.
            if (form.getFirstValue("name") != null) {
                PropertySheetGroup psg = contentDefinitionAdmin.getPropertySheetGroup();
                // The new sheet is built on the group resolved from the URL and starts with a null
                // value, which val replaces when present. It is then appended to that group's
                // list.
                newPropertySheet = new PropertySheet(psg, form.getFirstValue("name"), null);
                if (form.getFirstValue("val") != null) {
                	newPropertySheet.setValue(form.getFirstValue("val"));
                }
                psg.getPropertySheets().add(newPropertySheet);
                success();
            } else {
                badRequest();
            }
        } else {
            notAuthorized();
        }
    }
}
