/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

/**
 * A cookie for the client to set (a Set-Cookie header). A max age of -1 (the default) makes it a
 * session cookie, 0 removes it.
 */
public class CookieSetting extends Cookie {

    private int maxAge = -1;

    public CookieSetting(String name, String value) {
        super(name, value);
    }

    public CookieSetting(int version, String name, String value, String path, String domain) {
        super(version, name, value, path, domain);
    }

    /**
     * Seconds until the client drops the cookie; -1 for the end of the session.
     */
    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }
}
