package com.calberel.kiwi;

import com.calberel.utils.BaseResource;

import org.apache.log4j.Logger;
import org.jboss.seam.Component;
import org.restlet.Context;
import org.restlet.Finder;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Resource;

/**
 * Finds the resource of a route by its Seam component name: the component instance of the
 * current event, initialised with the request and response. A name that is no Resource component
 * gives no resource, and so 404. A finder of an admin route has the route's actions: a user they
 * refuse gets the resource's "not authorized" answer before any method is handled.
 */
public class SeamComponentFinder extends Finder {

    private static final Logger log = Logger.getLogger(SeamComponentFinder.class);

    private final String componentName;

    private final ResourceActions actions;

    public SeamComponentFinder(Context context, String componentName, ResourceActions actions) {
        super(context);
        this.componentName = componentName;
        this.actions = actions;
    }

    @Override
    public void handle(Request request, Response response) {
        if ((actions != null) && !actions.isAllowView()) {
            Resource resource = createTarget(request, response);
            if (resource instanceof BaseResource) {
                ((BaseResource) resource).notAuthorized();
                return;
            }
        }
        super.handle(request, response);
    }

    @Override
    protected Resource createTarget(Request request, Response response) {
        Object component = Component.getInstance(componentName, true);
        if (!(component instanceof Resource)) {
            log.warn("No resource component named " + componentName + " for " + request.getResourceRef());
            return null;
        }
        Resource resource = (Resource) component;
        resource.init(getContext(), request, response);
        return resource;
    }
}
