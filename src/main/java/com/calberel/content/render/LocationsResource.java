/*
 * Exposes a list of location content using only inherited collection behaviour, registered as an
 * event-scoped component named "locationsResource".
 */
package com.calberel.content.render;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.Context;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * A RESTful Web Service is a list of Locations
 */
@Name("locationsResource")
@Scope(ScopeType.EVENT)
public class LocationsResource extends CollectionResource {

    public LocationsResource() {
        super();
    }

    public LocationsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }
}
