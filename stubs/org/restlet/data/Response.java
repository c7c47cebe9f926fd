/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.util.Series;

/**
 * A call's response: status (200 until set), entity, cookies to set, location and attributes (the
 * server adds the Form under "org.restlet.http.headers" as extra headers).
 */
public class Response {

    private final Request request;
    private Status status = Status.SUCCESS_OK;
    private Representation entity;
    private Reference locationRef;
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Series<CookieSetting> cookieSettings = new Series<CookieSetting>() {
        @Override
        protected CookieSetting createEntry(String name, String value) {
            return new CookieSetting(name, value);
        }
    };

    public Response(Request request) {
        this.request = request;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
    }

    /**
     * The cookies to set on the client, a modifiable list.
     */
    public Series<CookieSetting> getCookieSettings() {
        return cookieSettings;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public Reference getLocationRef() {
        return locationRef;
    }

    public void setLocationRef(Reference locationRef) {
        this.locationRef = locationRef;
    }

    /**
     * Sets the location; a relative URI is resolved against the request's resource URI.
     */
    public void setLocationRef(String locationUri) {
        setLocationRef(locationUri == null ? null : new Reference(resolve(locationUri)));
    }

    /**
     * 303 See Other to that location.
     */
    public void redirectSeeOther(String targetUri) {
        setLocationRef(targetUri);
        setStatus(Status.REDIRECTION_SEE_OTHER);
    }

    private String resolve(String uri) {
        Reference base = request == null ? null : request.getResourceRef();
        if (base == null || base.getHostIdentifier() == null) {
            return uri;
        }
        try {
            return new URI(base.toString()).resolve(new URI(uri)).toString();
        } catch (Exception e) {
            return uri.startsWith("/") ? base.getHostIdentifier() + uri : uri;
        }
    }
}
