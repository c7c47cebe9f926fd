/*
 * Lists the environment's image types a page at a time and creates new ones from posted forms. GET
 * builds a Pager from the environment's items-per-page, queries ImageTypeService, and renders that
 * page through a template, JSON or XML. POST builds an ImageType from the form, saves it, and
 * keeps it in newImageType so the POST branches of getJSONObject and getElement can return it.
 * List and create rights come from the content-definition actions held by ContentDefinitionAdmin.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentType;
import com.calberel.content.ImageType;
import com.calberel.content.ImageTypeService;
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

@Name("imageTypesResource")
@Scope(ScopeType.EVENT)
public class ImageTypesResource extends BaseResource {

    private static final Logger log = Logger.getLogger(ImageTypesResource.class);

    @In(create = true)
    private ImageTypeService imageTypeService;
    @In
    private Environment environment;
    @In
    private User user;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    /**
     * Set only by a successful POST in acceptRepresentation. The POST branches of getJSONObject
     * and getElement read it, so they assume acceptRepresentation already ran on this instance.
     */
    private ImageType newImageType;

    public ImageTypesResource() {
        super();
    }

    public ImageTypesResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, org.restlet.data.Request request, Response response) {
        super.init(context, request, response);
        // setPage is called at init, before any of the getPager calls in the three rendering
        // methods.
        setPage(request);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    public String getTemplatePath() {
        return "imageTypes.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        // Page size comes from the environment. Each rendering method rebuilds the pager and
        // repeats the service query rather than sharing a result.
        Pager pager = getPager(environment.getItemsPerPage());
        List<ImageType> imageTypes = imageTypeService.getImageTypes(environment, pager);
        values.put("imageTypes", imageTypes);
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        values.put("pager", pager);
        // ContentType choices are supplied to the template only, and JSON and XML output leave
        // them out.
        values.put("contentTypes", ContentType.getChoices());
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // A request that is neither GET nor POST gets an empty object.
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<ImageType> imageTypes = imageTypeService.getImageTypes(environment, pager);

            JSONArray itArr = new JSONArray();
            for (ImageType it : imageTypes) {
                itArr.put(it.getJSONObject());
            }
            obj.put("imageTypes", itArr);
            obj.put("pager", pager.getJSONObject());
        } else if (isPost()) {
            obj.put("imageType", newImageType.getJSONObject());

        }
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("ImageTypesResource");
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<ImageType> imageTypes = imageTypeService.getImageTypes(environment, pager);
            // add element list of imageTypes
            Element imageTypesElement = document.createElement("ImageTypes");
            for (ImageType it : imageTypes) {
                imageTypesElement.appendChild(it.getElement(document, false));
            }
            element.appendChild(imageTypesElement);
            // add pager element
            element.appendChild(pager.getElement(document));
        } else if (isPost()) {
            // inject new imageType
            element.appendChild(newImageType.getElement(document));
        }
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowList()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    /**
     * Because POST is always allowed, the permission decision is made inside acceptRepresentation,
     * which answers notAuthorized when create is denied.
     */
    public boolean allowPost() {
        return true;
    }

    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowCreate()) {

            Form form = getForm();

            // any name?
            if (form.getFirstValue("name") != null) {

                // Only name is required, and a name sent empty, as name=, passes the null check.
                // Key, width, height, default and original come back from getFirstValue as null
                // when absent and are handed to the constructor as is.
                log.debug("creating new Image Type");

                // create new imageType

                newImageType = new ImageType(
                        environment,
                        form.getFirstValue("key"),
                        form.getFirstValue("name"),
                        form.getFirstValue("width"),
                        form.getFirstValue("height"),
                        form.getFirstValue("default"),
                        form.getFirstValue("original"));
                // The saved object stays in newImageType for the POST response. A missing name
                // skips this and answers badRequest, leaving the field null.
                imageTypeService.save(newImageType);

                // ok
                success();
            } else {
                // name is mandatory
                badRequest();
            }
        } else {
            notAuthorized();
        }
    }
}
