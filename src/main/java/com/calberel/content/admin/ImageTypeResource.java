/*
 * Serves one image type, chosen by the imageTypeUid request attribute, for reading, editing and
 * deletion over Restlet. init hands the uid to the injected ContentDefinitionAdmin, and isValid,
 * the renderers and the handlers then fetch the image type from it, so init has to run first. GET
 * renders through a template, JSON or XML. PUT copies form fields onto the type, and DELETE
 * removes it through ImageTypeService. Each of the three answers notAuthorized when the
 * content-definition actions forbid it.
 */
package com.calberel.content.admin;

import com.calberel.content.ImageType;
import com.calberel.content.ImageTypeService;
import com.calberel.kiwi.Environment;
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
 * Event scope ties each instance and its injected fields to a single request.
 */
@Name("imageTypeResource")
@Scope(ScopeType.EVENT)
public class ImageTypeResource extends BaseResource {

    private static final Logger log = Logger.getLogger(ImageTypeResource.class);

    @In(create = true)
    private ImageTypeService imageTypeService;
    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    @In
    private User user;
    @In
    Environment environment;

    public ImageTypeResource() {
        super();
    }

    public ImageTypeResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, org.restlet.data.Request request, Response response) {
        super.init(context, request, response);
        // A route without an imageTypeUid attribute makes toString run on null, which throws
        // NullPointerException during init.
        contentDefinitionAdmin.setImageTypeUid(request.getAttributes().get("imageTypeUid").toString());
    }

    @Override
    public boolean isValid() {
        // The lookup yields null for a uid that matches nothing, and getJSONObject, getElement and
        // the handlers dereference the image type without a null check of their own.
        return super.isValid() && (contentDefinitionAdmin.getImageType() != null);
    }

    public String getTemplatePath() {
        return "imageType.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("imageType", contentDefinitionAdmin.getImageType());
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // The type's own JSON is nested under the imageType key rather than returned at top level.
        obj.put("imageType", contentDefinitionAdmin.getImageType().getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("ImageTypeResource");
        element.appendChild(contentDefinitionAdmin.getImageType().getElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowView()) {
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
        // Only fields named in the form change, and a field sent with an empty value is still
        // passed to its setter. For example, name=Thumb&width=120 changes the name and width,
        // leaves key, height, default and original as they were, and records the user as modifier.
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowModify()) {
            ImageType imageType = contentDefinitionAdmin.getImageType();
            Form form = getForm();
            boolean modified = false;
            if (form.getNames().contains("name")) {
                imageType.setName(form.getFirstValue("name"));
                modified = true;
            }
            if (form.getNames().contains("key")) {
                imageType.setKey(form.getFirstValue("key"));
                modified = true;
            }if (form.getNames().contains("width")) {
                imageType.setWidth(form.getFirstValue("width"));
                modified = true;
            }if (form.getNames().contains("height")) {
                imageType.setHeight(form.getFirstValue("height"));
                modified = true;
            }if (form.getNames().contains("default")) {
                imageType.setDefault(form.getFirstValue("default"));
                modified = true;
            }if (form.getNames().contains("original")) {
                imageType.setOriginal(form.getFirstValue("original"));
                modified = true;
            }

            // A PUT carrying none of the six fields leaves modifiedBy untouched but still answers
            // success.
            if (modified) {
                imageType.setModifiedBy(user);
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
        log.debug("removeRepresentation");
        // Deletion is gated by its own permission, separate from view and modify.
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowDelete()) {
            imageTypeService.remove(contentDefinitionAdmin.getImageType());
            success();
        } else {
            notAuthorized();
        }
    }
}
