/*
 * Exposes one relationship, chosen by the relationshipUid path attribute, to admin clients. GET
 * returns it, PUT changes its status or the value of its B-side content, and DELETE moves it to
 * the trash. init hands the uid to the injected ContentAdminBrowser, and every later method reads
 * the resolved relationship and its permission actions back from that browser. Any change records
 * the current user as modifier and notifies ContentIndexService with the relationship's B side.
 */
package com.calberel.content.admin;

import com.calberel.content.ContentService;
import com.calberel.content.ContentStatus;
import com.calberel.content.Relationship;
import com.calberel.content.index.ContentIndexService;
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

@Name("adminContentResource")
@Scope(ScopeType.EVENT)
public class ContentResource extends BaseResource {

    private final static Logger log = Logger.getLogger(ContentResource.class);

    @In(create = true)
    protected ContentService contentService;

    @In(create = true)
    private ContentIndexService contentIndexService;

    @In(create = true)
    private ContentAdminBrowser contentAdminBrowser;

    @In
    User user;

    @In
    Environment environment;

    public ContentResource() {
        super();
    }

    public ContentResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Must run before isValid and any handler, because they all read the relationship the
        // browser resolves from this uid.
        contentAdminBrowser.setRelationshipUid(request.getAttributes().get("relationshipUid").toString());
    }

    @Override
    public boolean isValid() {
        // A uid that resolves to no relationship makes isValid return false.
        return super.isValid() && (contentAdminBrowser.getRelationship() != null);
    }

    public String getTemplatePath() {
        return "content.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("relationship", contentAdminBrowser.getRelationship());
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("relationship", contentAdminBrowser.getRelationship().getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("RelationshipResource");
        // The XML form carries only the relationship's identity element, while the JSON form
        // carries its full object.
        element.appendChild(contentAdminBrowser.getRelationship().getIdentityElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        super.handleGet();
    }

    public boolean allowPut() {
        return true;
    }

    public void put(Representation entity) {
        log.debug("put");
        if (contentAdminBrowser.getRelationshipActions().isAllowModify()) {
            boolean modified = false;
            Relationship relationship = contentAdminBrowser.getRelationship();
            Form form = getForm();
            // An unrecognised status leaves modified unchanged for this field. Example: status=FOO
            // with no value parameter changes nothing, sets no modifier and sends no index
            // notification, yet a response is still produced below.
            if (form.getFirstValue("status") != null) {
                try {
                    relationship.setStatus(ContentStatus.valueOf(form.getFirstValue("status")));
                    modified = true;
                } catch (IllegalArgumentException e) {
                    // unknown status values are ignored
                }
            }
            // The update is triggered by the parameter name being present, not by a non-null
            // value. A value parameter sent without a value therefore passes null to setValue.
            if (form.getNames().contains("value")) {
                Object value = form.getFirstValue("value");
                relationship.getContentB().setValue(value);
                modified = true;
            }
            if (modified) {
                relationship.setModifiedBy(user);
                contentIndexService.notifyModified(relationship.getSideB());
            }
            // Browsers get a bare success status. Other clients get the updated relationship back
            // through the base GET handling, which skips this class's handleGet logging.
            if (isStandardWebBrowser()) {
                success();
            } else {
                super.handleGet();
            }
        } else {
            notAuthorized();
        }
    }

    public boolean allowDelete() {
        return true;
    }

    public void delete() {
        log.debug("delete");
        if (contentAdminBrowser.getRelationshipActions().isAllowDelete()) {
            Relationship relationship = contentAdminBrowser.getRelationship();
            relationship.setModifiedBy(user);
            // Deleting is a status change to TRASH, not a removal. The modifier is set first, and
            // the index is notified just as for a PUT.
            relationship.setStatus(ContentStatus.TRASH);
            contentIndexService.notifyModified(relationship.getSideB());
            success();
        } else {
            notAuthorized();
        }
    }
}
