/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;
import org.restlet.util.Series;

/**
 * A call's request: method, target URI, referrer, client, cookies, attributes (the router's URI
 * variables; the server puts the HTTP headers, as a Form, under "org.restlet.http.headers") and the
 * entity, if any.
 */
public class Request {

    private Method method;
    private Reference resourceRef;
    private Reference referrerRef;
    private final ClientInfo clientInfo = new ClientInfo();
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private final Series<Cookie> cookies = new Series<Cookie>() {
        @Override
        protected Cookie createEntry(String name, String value) {
            return new Cookie(name, value);
        }
    };
    private Representation entity;
    private Form entityForm;

    public Request() {
    }

    public Request(Method method, Reference resourceRef) {
        this.method = method;
        this.resourceRef = resourceRef;
    }

    public Request(Method method, String resourceUri) {
        this(method, new Reference(resourceUri));
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Reference getResourceRef() {
        return resourceRef;
    }

    public void setResourceRef(Reference resourceRef) {
        this.resourceRef = resourceRef;
    }

    public void setResourceRef(String resourceUri) {
        setResourceRef(new Reference(resourceUri));
    }

    /**
     * The Referer, or null when the client sent none.
     */
    public Reference getReferrerRef() {
        return referrerRef;
    }

    public void setReferrerRef(Reference referrerRef) {
        this.referrerRef = referrerRef;
    }

    public void setReferrerRef(String referrerUri) {
        setReferrerRef(referrerUri == null ? null : new Reference(referrerUri));
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * The modifiable attributes of this call.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * The cookies the client sent; getFirst(name) is null for an absent one.
     */
    public Series<Cookie> getCookies() {
        return cookies;
    }

    public Representation getEntity() {
        return entity;
    }

    public void setEntity(Representation entity) {
        this.entity = entity;
        this.entityForm = null;
    }

    public void setEntity(String text, MediaType mediaType) {
        setEntity(new StringRepresentation(text, mediaType));
    }

    /**
     * The fields of an application/x-www-form-urlencoded entity, parsed on the first call (which
     * reads the entity) and the same Form afterwards. Any other entity is left unread and gives an
     * empty Form, as does no entity.
     */
    public Form getEntityAsForm() {
        if (entityForm == null) {
            if (entity != null && MediaType.APPLICATION_WWW_FORM.equals(entity.getMediaType())) {
                entityForm = new Form(entity);
            } else {
                entityForm = new Form();
            }
        }
        return entityForm;
    }
}
