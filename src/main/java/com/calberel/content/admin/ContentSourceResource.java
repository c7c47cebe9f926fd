/*
 * Lets admin clients view, edit and remove one content source, chosen by the contentSourceUid path
 * attribute. init passes the uid to the injected ContentDefinitionAdmin. That component then
 * supplies both the resolved source and the permission actions each handler checks, and those are
 * the content-definition actions. PUT edits fields in place on the source object, and DELETE hands
 * the source to ContentSourceService for removal.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentSource;
import com.calberel.content.ContentSourceService;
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

@Name("contentSourceResource")
@Scope(ScopeType.EVENT)
public class ContentSourceResource extends BaseResource {

    private final static Logger log = Logger.getLogger(ContentSourceResource.class);

    @In(create = true)
    private ContentSourceService contentSourceService;

    @In(create = true)
    private ContentDefinitionAdmin contentDefinitionAdmin;

    @In
    private User user;

    @In
    Environment environment;

    public ContentSourceResource() {
        super();
    }

    public ContentSourceResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Has to run before isValid and the handlers, which all read the source resolved from this
        // uid.
        contentDefinitionAdmin.setContentSourceUid(request.getAttributes().get("contentSourceUid").toString());
    }

    @Override
    public boolean isValid() {
        // A uid that resolves to no source makes isValid return false.
        return super.isValid() && (contentDefinitionAdmin.getContentSource() != null);
    }

    public String getTemplatePath() {
        return "contentSource.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("contentSource", contentDefinitionAdmin.getContentSource());
        values.put("contentDefinitionAdmin", contentDefinitionAdmin);
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("contentSource", contentDefinitionAdmin.getContentSource().getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("ContentSourceResource");
        element.appendChild(contentDefinitionAdmin.getContentSource().getElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // Viewing is gated by the view permission. The list permission used by the collection
        // resources is not checked here.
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
        boolean modified;
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowModify()) {
            modified = false;
            ContentSource contentSource = contentDefinitionAdmin.getContentSource();
            Form form = getForm();
            // name
            if (form.getNames().contains("name")) {
                contentSource.setName(form.getFirstValue("name"));
                modified = true;
            }
            // groups
            if (form.getNames().contains("groups")) {
                contentSource.setGroups(form.getFirstValue("groups"));
                modified = true;
            }
            // official
            if (form.getNames().contains("official")) {
                contentSource.setOfficial(form.getFirstValue("official"));
                modified = true;
            }
            // The modifier is recorded only when at least one field was sent, yet success is
            // returned even for a form that changed nothing.
            if (modified) {
                contentSource.setModifiedBy(user);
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
        if (contentDefinitionAdmin.getContentDefinitionActions().isAllowDelete()) {
            // Unlike the relationship DELETE, which sets a TRASH status, this passes the whole
            // source to the service's remove.
            contentSourceService.remove(contentDefinitionAdmin.getContentSource());
            success();
        } else {
            notAuthorized();
        }
    }
}
