/*
 * Serves the admin collection of content sources for the current environment. A GET lists one page
 * of sources as a FreeMarker template, JSON or XML, and a POST creates a source from form fields.
 * The content-definition actions from ContentDefinitionAdmin control access to both. Each listing
 * method fetches its page from ContentSourceService with a Pager sized by the environment's
 * items-per-page setting. A successful POST keeps the new source in a field so the JSON and XML
 * builders can return it.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentSource;
import com.calberel.content.ContentSourceService;
import com.calberel.content.ContentType;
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

@Name("contentSourcesResource")
@Scope(ScopeType.EVENT)
public class ContentSourcesResource extends BaseResource {

    private final static Logger log = Logger.getLogger(ContentSourcesResource.class);

    @In(create = true)
    private ContentSourceService contentSourceService;

    @In
    private Environment environment;

    @In
    private User user;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    /**
     * Filled only by a successful POST. The POST branches of the representation methods read it,
     * and it stays null during a GET.
     */
    private ContentSource newContentSource;

    public ContentSourcesResource() {
        super();
    }

    public ContentSourcesResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Paging comes from the request during init, ahead of any handler, so every later getPager
        // call sees it.
        setPage(request);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    public String getTemplatePath() {
        return "contentSources.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        // The service receives the pager and returns only that page of sources for this
        // environment. The pager itself is also handed to the template.
        Pager pager = getPager(environment.getItemsPerPage());
        List<ContentSource> contentSources = contentSourceService.getContentSources(environment, pager);
        values.put("contentSources", contentSources);
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        values.put("pager", pager);
        values.put("contentTypes", ContentType.getChoices());
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // GET lists the current page together with the pager's JSON, POST returns only the created
        // source, and any other method yields an empty object.
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<ContentSource> contentSources = contentSourceService.getContentSources(environment, pager);
            JSONArray csArr = new JSONArray();
            for (ContentSource cs : contentSources) {
                csArr.put(cs.getJSONObject());
            }
            obj.put("contentSources", csArr);
            obj.put("pager", pager.getJSONObject());
        } else if (isPost()) {
            obj.put("contentSource", newContentSource.getJSONObject());
        }
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("ContentSourcesResource");
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<ContentSource> contentSources = contentSourceService.getContentSources(environment, pager);
            Element contentSourcesElement = document.createElement("ContentDefinitions");
            for (ContentSource cs : contentSources) {
                contentSourcesElement.appendChild(cs.getElement(document, false));
            }
            element.appendChild(contentSourcesElement);
            element.appendChild(pager.getElement(document));
        } else if (isPost()) {
            element.appendChild(newContentSource.getElement(document));
        }
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // Without the list permission the page is never fetched and notAuthorized is sent.
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowList()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    public boolean allowPost() {
        // have permission to add items to collection?
        return true;
    }

    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowCreate()) {
            Form form = getForm();
            // Only name is required. groups and official are passed straight from the form and are
            // null when absent, since getFirstValue returns null for a missing parameter. Example:
            // a form with only name creates a source with null groups and official, saves it, then
            // sends success. A form without name gets badRequest and nothing is saved.
            if (form.getFirstValue("name") != null) {
                // create new Content Source
                log.debug("creating new Content Source");
                // The source is bound to the current environment and saved before success is set,
                // so a save that throws leaves no success response.
                newContentSource = new ContentSource(environment, form.getFirstValue("name"), form.getFirstValue("groups"), form.getFirstValue("official"));
                contentSourceService.save(newContentSource);
                success();
            } else {
                badRequest();
            }
        } else {
            notAuthorized();
        }
    }
}
