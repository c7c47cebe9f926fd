/*
 * Base for render resources that fixes the request path and the current user's content
 * permissions. init stores the request path with trailing slashes removed. getPermissions asks the
 * content auth service for permissions built from the subclass's properties holder and
 * relationship definition plus the injected user, and caches them for the isAllow checks on this
 * instance. GET is served only when viewing is allowed.
 */
package com.calberel.content.render;

import com.calberel.content.ContentAuthService;
import com.calberel.content.ContentPermissions;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.utils.BaseResource;

import org.apache.log4j.Logger;
import org.jboss.seam.annotations.In;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

public abstract class RenderResource extends BaseResource {

    private static final Logger log = Logger.getLogger(RenderResource.class);

	@In(create=true)
    protected ContentAuthService contentAuthService;

	@In
    protected Environment environment;
	
	@In
    protected User user;

	protected String path;
    protected ContentPermissions permissions;

    public RenderResource() {
        super();
    }

    public RenderResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Subclasses use this stripped path in template values and when building item paths.
        path = stripTrailingBlankSegments(getRequest().getResourceRef().getPath());
    }

    /**
     * For example "/content/a//" becomes "/content/a", "/" becomes "" and an empty path stays
     * empty.
     */
    protected String stripTrailingBlankSegments(String path) {
        // Remove all trailing slashes
        while (!path.isEmpty() && (path.lastIndexOf("/") == path.length()-1)) {
            path = path.substring(0, path.length()-1);
        }
        return path;
    }

    @Override
    public void handleGet() {
        log.debug("handleGet");
        // Without view permission, notAuthorized replaces the normal GET handling.
        if (isAllowView())
            super.handleGet();
        else
            notAuthorized();
    }

    protected boolean isAllowView() {
    	return getPermissions().getAllowView();
    }

    protected boolean isAllowCreate() {
    	return getPermissions().getAllowCreate();
    }

    protected boolean isAllowModify() {
    	return getPermissions().getAllowModify();
    }

    protected boolean isAllowRemove() {
    	return getPermissions().getAllowRemove();
    }

    protected boolean isAllowOpinion() {
    	return getPermissions().getAllowOpinion();
    }

    protected ContentPermissions getPermissions() {
    	// Computed on first use and then cached, so getPropertiesHolder and
    	// getRelationshipDefinition must return their final values by the first permission check;
    	// later changes to them have no effect.
    	if (this.permissions == null) {
    		this.permissions = contentAuthService.getContentPermissions(
    				getPropertiesHolder(), getRelationshipDefinition(), user);
    	}
    	return this.permissions;
    }

	/**
	 * Subclasses supply the relationship definition and properties holder that the permission
	 * lookup is based on.
	 */
	protected abstract RelationshipDefinition getRelationshipDefinition();

	protected abstract PropertiesHolder getPropertiesHolder();

}
