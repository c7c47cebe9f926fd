/*
 * Lists and replaces the single property sheet group owned by a content definition or, when the
 * route names one, by a relationship definition. An owner holds at most one group, so the
 * collection shown is built by hand from that one reference and the pager does not slice it. GET
 * renders through a template, JSON or XML, gated by the list permission. POST creates a group from
 * defaultName, removes any group the owner had, links the new one, saves the owner, and keeps the
 * new group in newPropertySheetGroup for the POST response. ContentDefinitionAdmin carries the
 * owner uids from init to the later steps.
 */
package com.calberel.content.admin;

import com.calberel.content.DefinitionService;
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

@Name("propertySheetGroupsResource")
@Scope(ScopeType.EVENT)
public class PropertySheetGroupsResource extends BaseResource {

    private static final Logger log = Logger.getLogger(PropertySheetGroupsResource.class);

    @In(create = true)
    private DefinitionService definitionService;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    @In
    private Environment environment;

    /**
     * Assigned only by a successful POST, and read by the POST branches of getJSONObject and
     * getElement.
     */
    private PropertySheetGroup newPropertySheetGroup;

    public PropertySheetGroupsResource() {
        super();
    }

    public PropertySheetGroupsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, org.restlet.data.Request request, Response response) {
        super.init(context, request, response);
        // contentDefinitionUid is required here, and its absence throws NullPointerException. The
        // relationship uid is optional.
        contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
        if(request.getAttributes().get("relationshipDefinitionUid") != null)
            contentDefinitionAdmin.setRelationshipDefinitionUid(request.getAttributes().get("relationshipDefinitionUid").toString());
    }

    @Override
    public boolean isValid() {
        // Only the content definition has to resolve for the resource to be valid.
        return super.isValid() && contentDefinitionAdmin.getContentDefinition() != null;
    }

    public String getTemplatePath() {
        return "propertySheetGroups.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        // The pager is built from the environment's page size and passed to the template, but the
        // group list is not cut by it.
        Pager pager = getPager(environment.getItemsPerPage());
        List<PropertySheetGroup> propertySheetGroups = new ArrayList<PropertySheetGroup>();
        // Picks the relationship definition's group when a relationship definition is selected,
        // otherwise the content definition's.
        if(contentDefinitionAdmin.getRelationshipDefinition() == null)
            propertySheetGroups.add(contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup());
        else
            propertySheetGroups.add(contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup());
        values.put("propertySheetGroups", propertySheetGroups);
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        values.put("contentDefinition", contentDefinitionAdmin.getContentDefinition());
        // relationshipDefinition is put in the map only when a relationship uid was set, so the
        // template sees no such key for a content-definition group.
        if(contentDefinitionAdmin.getRelationshipDefinitionUid() != null)
            values.put("relationshipDefinition", contentDefinitionAdmin.getRelationshipDefinition());
        values.put("pager", pager);
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // For a request that is neither GET nor POST, the object stays empty.
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<PropertySheetGroup> propertySheetGroups = new ArrayList<PropertySheetGroup>();
            // The list stays empty when the owner has no group. Both JSON and XML
            // then render an empty collection.
            if((contentDefinitionAdmin.getRelationshipDefinition() == null ? contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup() : contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup()) != null){
            if(contentDefinitionAdmin.getRelationshipDefinition() == null)
                propertySheetGroups.add(contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup());
            else
                propertySheetGroups.add(contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup());
            }

            JSONArray psgArr = new JSONArray();
            for (PropertySheetGroup psg : propertySheetGroups) {
                psgArr.put(psg.getJSONObject());
            }

            obj.put("propertySheetGroups", psgArr);
            obj.put("pager", pager.getJSONObject());
        } else if (isPost()) {
            obj.put("propertySheetGroup", newPropertySheetGroup.getJSONObject());
        }
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("PropertySheetGroupsResource");
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<PropertySheetGroup> propertySheetGroups = new ArrayList<PropertySheetGroup>();
            // Same owner choice and null guard as getJSONObject, so XML lists the group under
            // PropertySheetGroups or leaves that element empty.
            if((contentDefinitionAdmin.getRelationshipDefinition() == null ? contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup() : contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup()) != null){
            if(contentDefinitionAdmin.getRelationshipDefinition() == null)
                propertySheetGroups.add(contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup());
            else
                propertySheetGroups.add(contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup());
            }
            // add element list of propertySheetGroups
            Element propertySheetGroupsElement = document.createElement("PropertySheetGroups");
            for (PropertySheetGroup psg : propertySheetGroups) {
                // Listed groups are appended with the false flag, while the POST branch uses the
                // single-argument getElement for the new group.
                propertySheetGroupsElement.appendChild(psg.getElement(document, false));
            }
            element.appendChild(propertySheetGroupsElement);
            // add pager element
            element.appendChild(pager.getElement(document));
        } else if (isPost()) {
            // inject new propertySheetGroup
            element.appendChild(newPropertySheetGroup.getElement(document));
        }
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        if (contentDefinitionAdmin.getPropertySheetActions().isAllowList()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    /**
     * POST is always allowed here, and acceptRepresentation itself answers notAuthorized when
     * create is denied.
     */
    public boolean allowPost() {
        return true;
    }

    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
        if (contentDefinitionAdmin.getPropertySheetActions().isAllowCreate()) {
            // getFirstValue returns null only when defaultName is absent, so an empty value such
            // as defaultName= still creates a group.
            Form form = getForm();
            // any defaultName?
            if (form.getFirstValue("defaultName") != null) {
                // looks OK
                log.debug("creating new Property Sheet Group");
                // any defaultName?
                if (form.getFirstValue("defaultName") != null ) {
                    // POST replaces rather than adds. For a content definition holding group G1,
                    // defaultName=Main unlinks and removes G1, saves a new group Main, links it,
                    // then saves the content definition. The relationship branch does the same
                    // against the relationship definition.
                    if(contentDefinitionAdmin.getRelationshipDefinition() == null){
                if(contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup() != null){
                PropertySheetGroup psgDelete = contentDefinitionAdmin.getContentDefinition().getPropertySheetGroup();
                // The link is cleared in memory before the old group is removed, and the owner is
                // saved only after the new group is linked.
                contentDefinitionAdmin.getContentDefinition().setPropertySheetGroup(null);
                definitionService.remove(psgDelete);
                }
                newPropertySheetGroup = new PropertySheetGroup(environment, form.getFirstValue("defaultName"));
                // The new group is saved before it is linked, so the owner saved next refers to a
                // stored group.
                definitionService.save(newPropertySheetGroup);
                contentDefinitionAdmin.getContentDefinition().setPropertySheetGroup(newPropertySheetGroup);
                // Saving the owner last persists both the cleared old link and the new one in a
                // single save.
                definitionService.save(contentDefinitionAdmin.getContentDefinition());}
                    else{
                if(contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup() != null){
                PropertySheetGroup psgDelete = contentDefinitionAdmin.getRelationshipDefinition().getPropertySheetGroup();
                contentDefinitionAdmin.getRelationshipDefinition().setPropertySheetGroup(null);
                definitionService.remove(psgDelete);
                }
                newPropertySheetGroup = new PropertySheetGroup(environment, form.getFirstValue("defaultName"));
                definitionService.save(newPropertySheetGroup);
                contentDefinitionAdmin.getRelationshipDefinition().setPropertySheetGroup(newPropertySheetGroup);
                definitionService.save(contentDefinitionAdmin.getRelationshipDefinition());}
                    // ok
                    success();
                } else {
                    // defaultName is mandatory
                    badRequest();
                }
            } else {
                // defaultName is mandatory
                badRequest();
            }
        } else {
            notAuthorized();
        }
    }
}
