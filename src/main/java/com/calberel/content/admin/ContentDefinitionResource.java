/*
 * Serves one content definition, chosen by the contentDefinitionUid route attribute, for reading,
 * partial update and deletion. init hands the uid to the event-scoped ContentDefinitionAdmin,
 * which loads the definition the first time isValid asks for it; every handler and representation
 * method then reads that same cached object. GET renders the template with the definition, its
 * relationship definitions and the environment's other definitions, or returns JSON or XML
 * wrappers. Put and delete each check a different permission on the admin's content-definition
 * action set before changing anything, and answer notAuthorized otherwise.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentDefinition;
import com.calberel.content.DefinitionService;
import com.calberel.content.PropertySheetGroup;
import com.calberel.content.RelationshipDefinition;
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

/**
 * Provides the content definition admin page
 */
@SuppressWarnings("unchecked")
@Name("contentDefinitionResource")
@Scope(ScopeType.EVENT)
public class ContentDefinitionResource extends BaseResource {

    private static final Logger log = Logger.getLogger(ContentDefinitionResource.class);

    /**
     * Used to list the environment's definitions, to resolve a property sheet group uid on update,
     * and to remove the definition on delete.
     */
    @In(create=true)
    private DefinitionService definitionService;

    /**
     * Event scoped like this resource, so the definition resolved in isValid is the same object
     * the handlers read and change.
     */
    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    /**
     * Recorded as the modifier when an update changes any field.
     */
    @In
    private User user;

    @In
    Environment environment;

    public ContentDefinitionResource() {
        super();
    }

    public ContentDefinitionResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // The uid comes from the route attribute. A route without it fails here.
        contentDefinitionAdmin.setContentDefinitionUid(request.getAttributes().get("contentDefinitionUid").toString());
    }

    public boolean isValid() {
        // Invalid when the uid does not resolve. The other methods rely on this and dereference
        // the definition without checks.
        return super.isValid() && contentDefinitionAdmin.getContentDefinition() != null;
    }

    /**
     * Name of the template rendered for GET.
     */
    public String getTemplatePath() {
        return "contentDefinition.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        // Every definition in the environment is listed alongside the current one.
        values.put("contentDefinitions", definitionService.getContentDefinitions(environment));
        values.put("contentDefinition", contentDefinitionAdmin.getContentDefinition());
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        // The relationship definitions are copied into lists for the template.
        values.put("aRelationships", new ArrayList<>(contentDefinitionAdmin.getContentDefinition().getARelationshipDefinitions()));
        values.put("bRelationships", new ArrayList<>(contentDefinitionAdmin.getContentDefinition().getBRelationshipDefinitions()));
        // The fixed set of relationship type choices, the same for every definition.
        values.put("relationshipTypes", RelationshipType.getRelationshipTypeChoices());
        return values;
    }

    /**
     * Wraps the definition's own JSON under the single key contentDefinition.
     */
    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("contentDefinition", contentDefinitionAdmin.getContentDefinition().getJSONObject());
        return obj;
    }

    /**
     * The definition's own element becomes the only child of an element named after this resource.
     */
    public Element getElement(Document document) {
        Element element = document.createElement("ContentDefinitionResource");
        element.appendChild(contentDefinitionAdmin.getContentDefinition().getElement(document));
        return element;
    }

    public void handleGet() {
        log.debug("handleGet");
        // Reading needs view permission. Put needs modify permission, and delete needs delete
        // permission.
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowView()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    /**
     * Put is always accepted at this stage; storeRepresentation does the permission check and
     * answers notAuthorized itself.
     */
    public boolean allowPut() {
        return true;
    }

    /**
     * Partial update: only fields named in the form change, and absent names leave the definition
     * as it was.
     */
    public void storeRepresentation(Representation entity) {
        log.debug("storeRepresentation");
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowModify()) {
            // Every setter below acts on this cached instance, which isValid has already checked
            // is not null.
            ContentDefinition cd = contentDefinitionAdmin.getContentDefinition();
            Form form = getForm();
            boolean cdModified = false;
            PropertySheetGroup psg;
            // A name counts as present even when sent with no value, and its setter then gets
            // whatever getFirstValue returns for it. For example, name=Report&plural=Reports sets
            // those two fields, sets cdModified and leaves the other fields as they were.
            if (form.getNames().contains("name")) {
                cd.setName(form.getFirstValue("name"));
                cdModified = true;
            }
            if (form.getNames().contains("plural")) {
                cd.setPlural(form.getFirstValue("plural"));
                cdModified = true;
            }
            if (form.getNames().contains("contentType")) {
                cd.setContentType(form.getFirstValue("contentType"));
                cdModified = true;
            }
            if (form.getNames().contains("useLookup")) {
                cd.setUseLookup(form.getFirstValue("useLookup"));
                cdModified = true;
            }
            if (form.getNames().contains("lookup")) {
                cd.setLookup(form.getFirstValue("lookup"));
                cdModified = true;
            }
            if (form.getNames().contains("extensionClassName")) {
                cd.setExtensionClassName(form.getFirstValue("extensionClassName"));
                cdModified = true;
            }
            if (form.getNames().contains("converterClassName")) {
                cd.setConverterClassName(form.getFirstValue("converterClassName"));
                cdModified = true;
            }
            if (form.getNames().contains("subject")) {
                cd.setSubject(form.getFirstValue("subject"));
                cdModified = true;
            }
            // A present name with no value clears the group, and a uid is looked up in this
            // environment.
            if (form.getNames().contains("propertySheetGroup")) {
                psg = null;
                if (form.getFirstValue("propertySheetGroup") != null) {
                    psg = definitionService.getPropertySheetGroupByUid(environment, form.getFirstValue("propertySheetGroup"));
                }
                cd.setPropertySheetGroup(psg);
                cdModified = true;
            }
            // modifiedBy is set only when some field changed. Success is reported either way,
            // including when nothing was sent.
            if (cdModified) {
                cd.setModifiedBy(user);
            }
            success();
        } else {
            notAuthorized();
        }
    }

    /**
     * Like put, delete always passes here, and removeRepresentations does the permission check.
     */
    public boolean allowDelete() {
        return true;
    }

    /**
     * Delete the requested content definition
     */
    public void removeRepresentations() {
        log.debug("removeRepresentations");
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowDelete()) {
            // Its relationship definitions go with it; the content definitions at their other
            // ends drop them first, as RelationshipDefinitionResource does.
            for (RelationshipDefinition rd : contentDefinitionAdmin.getContentDefinition().getBRelationshipDefinitions()) {
                // A definition in this one's B list sits in the A list of its content definition
                // B; the next loop mirrors this for the A list, using content definition A.
                rd.getContentDefinitionB().getARelationshipDefinitions().remove(rd);
            }
            for (RelationshipDefinition rd : contentDefinitionAdmin.getContentDefinition().getARelationshipDefinitions()) {
                rd.getContentDefinitionA().getBRelationshipDefinitions().remove(rd);
            }
            definitionService.remove(contentDefinitionAdmin.getContentDefinition());
            // Success is reported once the remove call returns.
            success();
        } else {
            notAuthorized();
        }
    }

}
