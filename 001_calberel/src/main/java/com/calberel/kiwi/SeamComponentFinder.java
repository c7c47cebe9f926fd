package com.calberel.kiwi;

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
 * gives no resource, and so 404.
 */
public class SeamComponentFinder extends Finder {

    private static final Logger log = Logger.getLogger(SeamComponentFinder.class);

    private final String componentName;

    public SeamComponentFinder(Context context, String componentName) {
        super(context);
        this.componentName = componentName;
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
