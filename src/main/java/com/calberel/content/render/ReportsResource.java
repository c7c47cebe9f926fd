/*
 * Accepts POSTed reports about the content the browser resolves from the request path, and refuses
 * GET, PUT and DELETE. A report is built from named form fields, the browser's relationship and
 * the client address. It then passes through the content rule service's reported-content policy
 * before the relationship and the report are saved. A post gets bad request when the content
 * definition does not accept reports, when the relationship's source is official, or when the
 * report constructor rejects its arguments.
 */
package com.calberel.content.render;

import com.calberel.content.ContentRuleService;
import com.calberel.content.Report;
import com.calberel.content.ReportService;

import org.apache.commons.lang.BooleanUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

@Name("reportsResource")
@Scope(ScopeType.EVENT)
public class ReportsResource extends BrowserResource {
	
	private static final Logger log = Logger.getLogger(ReportsResource.class);
    /**
     * Form field names the report is read from; "reason" may repeat, and all of its values are
     * passed on.
     */
    private static final String RPT_FRM_FIELD_NAME = "name";
    private static final String RPT_FRM_FIELD_EMAIL = "email";
    private static final String RPT_FRM_FIELD_DETAILS = "details";
    private static final String RPT_FRM_FIELD_OPT_IN = "optIn";
    private static final String RPT_FRM_FIELD_REASON = "reason";
    
	@In(create=true)
	protected ReportService reportService;
	
	@In(create=true)
	private ContentRuleService contentRuleService;
	
	/**
	 * Holds the report built by the current post so that save() can use it.
	 */
	private Report newReport;

	public ReportsResource() {
        super();
	}
	
	public ReportsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }
	
    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Re-initialises the browser from the request path so that the content and relationship
        // used below come from it.
        contentBrowser.init(request, request.getResourceRef().getQueryAsForm());
	}
    
    @Override
    public boolean isValid() {
        return super.isValid() && (contentBrowser.getContent() != null);
	}
    
    public String getTemplatePath() {
        return "";
	}
    
    @Override
    public boolean allowGet() {
    	return false;
    }
    
    @Override
    public boolean allowPost() {
    	return true;
    }
    
    @Override
    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");
    	// Both conditions must hold: the definition must accept reports and the relationship's
    	// source must not be official.
    	if (contentBrowser.getContent().getDefinition().isAcceptReports()
    			&& !contentBrowser.getRelationship().getSource().isOfficial()) {
    		Form form = getForm();
    		try {
    			newReport = new Report(
    				form.getFirstValue(RPT_FRM_FIELD_NAME)
    				,form.getFirstValue(RPT_FRM_FIELD_EMAIL)
    				,form.getFirstValue(RPT_FRM_FIELD_DETAILS)
    				,BooleanUtils.toBoolean(form.getFirstValue(RPT_FRM_FIELD_OPT_IN))
    				,form.getValues(RPT_FRM_FIELD_REASON)
    				,contentBrowser.getRelationship()
    				);
    			newReport.setRemoteAddress(getRequest().getClientInfo().getAddress());
    		} catch (IllegalArgumentException e) {
    			log.error("Unable to create report", e);
    			badRequest();
    			return;
    		}
    		save();
            success();
    	} else {
    		badRequest();
    	}
    } 
	
    @Override
    public boolean allowPut() {
    	return false;
    }
    
    @Override
    public boolean allowDelete() {
    	return false;
    }
    
	/**
	 * The policy runs first, so the relationship and the report are saved after it has processed
	 * the report, and the relationship is saved before the report.
	 */
	private void save() {
		contentRuleService.applyReportedContentPolicy(newReport);
		contentService.save(contentBrowser.getRelationship());
		reportService.save(newReport);
	}
}
