/*
 * Exposes one report on a relationship, addressed by relationship and report uids, for viewing,
 * status updates and trashing. init passes both uids to the shared ContentAdminBrowser. isValid
 * requires both the relationship and the report to resolve before the other methods read them.
 * Every permission check uses the relationship's actions. Writes change only the report's status
 * and modifier, and DELETE sets status TRASH instead of removing the report.
 */
package com.calberel.content.admin;

import com.calberel.content.Report;
import com.calberel.content.ReportStatus;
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

@Scope(ScopeType.EVENT)
@Name("adminReportResource")
public class ReportResource extends BaseResource {

    private final static Logger log = Logger.getLogger(ReportResource.class);

    @In(create = true)
    private ContentAdminBrowser contentAdminBrowser;

    @In
    User user;

    public ReportResource() {
    }

    public ReportResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Both attributes must be present, since toString on a missing one throws
        // NullPointerException.
        String relUid = request.getAttributes().get("relationshipUid").toString();
        String repUid = request.getAttributes().get("reportUid").toString();
        this.contentAdminBrowser.setRelationshipUid(relUid);
        this.contentAdminBrowser.setReportUid(repUid);
    }

    @Override
    public boolean isValid() {
        return super.isValid() &&
                (this.contentAdminBrowser.getRelationship() != null) &&
                (this.contentAdminBrowser.getReport() != null);
    }

    public String getTemplatePath() {
        return "report.ftl";
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        values.put("relationship", this.contentAdminBrowser.getRelationship());
        values.put("report", this.contentAdminBrowser.getReport());
        return values;
    }

    public JSONObject getJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("relationship", this.contentAdminBrowser.getRelationship().getJSONObject());
        obj.put("report", this.contentAdminBrowser.getReport().getJSONObject());
        return obj;
    }

    public Element getElement(Document document) {
        Element element = document.createElement("ReportResource");
        // The XML carries only identity elements for the relationship and the report.
        element.appendChild(this.contentAdminBrowser.getRelationship().getIdentityElement(document));
        element.appendChild(this.contentAdminBrowser.getReport().getIdentityElement(document));
        return element;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        if (this.contentAdminBrowser.getRelationshipActions().isAllowView()) {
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
        // Modify rights on the relationship govern edits to its report.
        if (this.contentAdminBrowser.getRelationshipActions().isAllowModify()) {
            boolean modified = false;
            Report report = this.contentAdminBrowser.getReport();
            Form form = getForm();
            // The status must match a ReportStatus constant name exactly. An unknown value throws
            // IllegalArgumentException, which is caught, so the report stays unchanged and the
            // request still succeeds.
            if (form.getFirstValue("status") != null) {
                try {
                    report.setStatus(ReportStatus.valueOf(form.getFirstValue("status")));
                    modified = true;
                } catch (IllegalArgumentException e) {
                }
            }
            // Unlike in the relationship resource, no index notification follows a report change.
            if (modified) {
                report.setModifiedBy(user);
            }
            // Browsers get the plain success response, and other clients get the report rendered
            // through the GET path.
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

    public void removeRepresentations() {
        log.debug("removeRepresentations");
        if (this.contentAdminBrowser.getRelationshipActions().isAllowDelete()) {
            Report report = this.contentAdminBrowser.getReport();
            report.setModifiedBy(user);
            // A soft delete: the report keeps existing with TRASH status, and the user is recorded
            // as modifier first.
            report.setStatus(ReportStatus.TRASH);
            success();
        } else {
            notAuthorized();
        }
    }
}
