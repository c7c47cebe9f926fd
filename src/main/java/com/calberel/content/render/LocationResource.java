/*
 * Exposes a single location content item using only inherited single-resource behaviour,
 * registered as an event-scoped component named "locationResource".
 */
package com.calberel.content.render;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * A RESTful Web Service that is a Location.
 */
@Name("locationResource")
@Scope(ScopeType.EVENT)
public class LocationResource extends SingleResource {

    public LocationResource() {
        super();
    }

    public LocationResource(Context context, Request request, Response response) {
        super(context, request, response);
    }
}
