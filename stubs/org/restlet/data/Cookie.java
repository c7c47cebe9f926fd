/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

/**
 * A cookie the client sent.
 */
public class Cookie extends Parameter {

    private String path;
    private String domain;

    public Cookie(String name, String value) {
        this(0, name, value, null, null);
    }

    public Cookie(int version, String name, String value, String path, String domain) {
        super(name, value);
        this.path = path;
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public String getDomain() {
        return domain;
    }
}
