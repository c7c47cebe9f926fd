/*
 * Serves the admin collection of content definitions for the current environment. A GET lists one
 * page of definitions as a FreeMarker template, JSON or XML, and a POST creates a new definition.
 * Seam injects the services, environment and user for each request, because the component is
 * event-scoped. Each GET representation method asks DefinitionService for the current page with a
 * Pager sized by the environment's items-per-page setting. acceptRepresentation keeps the created
 * definition in a field so the JSON and XML builders can send it back in their POST branches.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentType;
import com.calberel.content.DefinitionService;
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

@Name("contentDefinitionsResource")
@Scope(ScopeType.EVENT)
public class ContentDefinitionsResource extends BaseResource {

    private final static Logger log = Logger.getLogger(ContentDefinitionsResource.class);

    @In(create = true)
    private DefinitionService definitionService;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    @In
    private Environment environment;

    @In
    private User user;

    /**
     * Set only by a successful POST in acceptRepresentation. Read only by the POST branches of
     * getJSONObject and getElement, and stays null during a GET.
     */
    private ContentDefinition newContentDefinition;

    public ContentDefinitionsResource() {
        super();
    }

    public ContentDefinitionsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Paging is taken from the request during init, before any handler runs, so the listing
        // methods below see it when they call getPager.
        setPage(request);
    }

    @Override
    public boolean isValid() {
        return super.isValid();
    }

    public String getTemplatePath() {
        return "contentDefinitions.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        // The service receives the pager and returns only that page of definitions for this
        // environment. The same pager object then goes to the template.
        Pager pager = getPager(environment.getItemsPerPage());
        List<ContentDefinition> contentDefinitions = definitionService.getContentDefinitions(environment, pager);
        values.put("contentDefinitions", contentDefinitions);
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        values.put("pager", pager);
        values.put("contentTypes", ContentType.getChoices());
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        // The body depends on the HTTP method: GET lists the current page together with the
        // pager's JSON, POST returns only the newly created definition, and any other method
        // yields an empty object.
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<ContentDefinition> contentDefinitions = definitionService.getContentDefinitions(environment, pager);
            JSONArray cdArr = new JSONArray();
            for (ContentDefinition cd : contentDefinitions) {
                cdArr.put(cd.getJSONObject());
            }
            obj.put("contentDefinitions", cdArr);
            obj.put("pager", pager.getJSONObject());
        } else if (isPost()) {
            obj.put("contentDefinition", newContentDefinition.getJSONObject());
        }
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("ContentDefinitionsResource");
        if (isGet()) {
            Pager pager = getPager(environment.getItemsPerPage());
            List<ContentDefinition> contentDefinitions = definitionService.getContentDefinitions(environment, pager);
            Element cdsElement = document.createElement("ContentDefinitions");
            for (ContentDefinition cd : contentDefinitions) {
                cdsElement.appendChild(cd.getElement(document, false));
            }
            element.appendChild(cdsElement);
            element.appendChild(pager.getElement(document));
        } else if (isPost()) {
            element.appendChild(newContentDefinition.getElement(document));
        }
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // Listing requires the list permission from ContentDefinitionAdmin's actions. Without it
        // the page is never fetched and notAuthorized is sent instead.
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
        log.debug("post");
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowCreate()) {
            Form form = getForm();
            // Name is the only required field, and a request without it is rejected before the
            // content type is looked at. Example: a name with an absent or unrecognised
            // contentType leaves ct null and ends in badRequest. A name and a valid contentType
            // with no plural saves a definition whose plural is null, since Form.getFirstValue
            // returns null for a missing parameter.
            if (form.getFirstValue("name") != null) {
                // create new Content Definition
                log.debug("creating new Content Definition");
                ContentType ct = null;
                try {
                    ct = ContentType.valueOf(form.getFirstValue("contentType"));
                } catch (RuntimeException e) {
                    // a missing or unknown content type is a bad request
                }
                if (ct != null) {
                    // The definition is bound to the current environment and its type when it is
                    // built. save runs before success(), so if save throws, no success response is
                    // set.
                    newContentDefinition = new ContentDefinition(environment, ct);
                    newContentDefinition.setName(form.getFirstValue("name"));
                    newContentDefinition.setPlural(form.getFirstValue("plural"));
                    definitionService.save(newContentDefinition);
                    success();
                } else {
                    badRequest();
                }
            } else {
                badRequest();
            }
        } else {
            notAuthorized();
        }
    }
}
