/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A URI reference, e.g. "http://host:8080/a/b?x=1". Its parts are kept raw (not decoded); only
 * {@link #getQueryAsForm()} decodes.
 */
public class Reference {

    private final String uri;
    private String scheme;
    private String authority;
    private String path;
    private String query;

    public Reference(String uri) {
        this.uri = uri;
        parse(uri == null ? "" : uri);
    }

    private void parse(String rest) {
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            rest = rest.substring(0, hash);
        }
        int question = rest.indexOf('?');
        if (question >= 0) {
            query = rest.substring(question + 1);
            rest = rest.substring(0, question);
        }
        int colon = rest.indexOf(':');
        if (colon > 0 && rest.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            scheme = rest.substring(0, colon);
            rest = rest.substring(colon + 1);
        }
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
            rest = slash < 0 ? "" : rest.substring(slash);
        }
        path = rest;
    }

    /**
     * The path without scheme, host and query, not decoded; "" when there is none.
     */
    public String getPath() {
        return path;
    }

    /**
     * A new, modifiable list of the path's segments (not decoded): the path split on "/" without
     * the leading empty segment, so a trailing "/" gives a final "" segment. "/" gives [""], and ""
     * gives an empty list.
     */
    public List<String> getSegments() {
        List<String> segments = new ArrayList<String>();
        if (path != null && !path.isEmpty()) {
            String segmentPath = path.startsWith("/") ? path.substring(1) : path;
            segments.addAll(Arrays.asList(segmentPath.split("/", -1)));
        }
        return segments;
    }

    /**
     * A new form of the decoded query parameters; empty when there is no query.
     */
    public Form getQueryAsForm() {
        return new Form(query);
    }

    /**
     * "scheme://host[:port]", or null when the reference has no host.
     */
    public String getHostIdentifier() {
        if (authority == null) {
            return null;
        }
        return (scheme == null ? "" : scheme + ":") + "//" + authority;
    }

    /**
     * The host name without port; null when the reference has no host.
     */
    public String getHostDomain() {
        if (authority == null) {
            return null;
        }
        String host = authority.substring(authority.indexOf('@') + 1);
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end < 0 ? host : host.substring(0, end + 1);
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Reference && String.valueOf(uri).equals(String.valueOf(((Reference) other).uri));
    }

    @Override
    public int hashCode() {
        return String.valueOf(uri).hashCode();
    }

    /**
     * The full URI as given.
     */
    @Override
    public String toString() {
        return uri;
    }
}
