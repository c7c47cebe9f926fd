package com.calberel.kiwi.auth;

import org.restlet.data.Cookie;
import org.restlet.data.CookieSetting;
import org.restlet.data.Form;
import org.restlet.data.Parameter;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * Carries the auth token of an anonymous user between requests: as the cookie "authToken" (for
 * browsers) and as the header "X-Auth-Token" (for API clients, which send it back in the same
 * header).
 */
public class AuthUtils {

    public static final String AUTH_TOKEN_COOKIE = "authToken";

    public static final String AUTH_TOKEN_HEADER = "X-Auth-Token";

    /** The request and response attribute holding the HTTP headers, as in Restlet 1.1. */
    private static final String HEADERS_ATTRIBUTE = "org.restlet.http.headers";

    private AuthUtils() {
    }

    /**
     * Sets the cookie: version 0, path "/", no domain, for the browser session.
     */
    public static void addAuthCookie(Response response, String token) {
        response.getCookieSettings().add(new CookieSetting(0, AUTH_TOKEN_COOKIE, token, "/", null));
    }

    /**
     * Adds the header to the extra headers of the response.
     */
    public static void addAuthHeader(Response response, String token) {
        Form headers = (Form) response.getAttributes().get(HEADERS_ATTRIBUTE);
        if (headers == null) {
            headers = new Form();
            response.getAttributes().put(HEADERS_ATTRIBUTE, headers);
        }
        headers.add(AUTH_TOKEN_HEADER, token);
    }

    /**
     * The token the request carries: the header first (its name in any case), then the cookie; null
     * when it has neither or they are blank.
     */
    public static String getAuthToken(Request request) {
        Form headers = (Form) request.getAttributes().get(HEADERS_ATTRIBUTE);
        if (headers != null) {
            for (Parameter header : headers) {
                if (header.getName().equalsIgnoreCase(AUTH_TOKEN_HEADER) && !isBlank(header.getValue())) {
                    return header.getValue().trim();
                }
            }
        }
        Cookie cookie = request.getCookies().getFirst(AUTH_TOKEN_COOKIE);
        if ((cookie != null) && !isBlank(cookie.getValue())) {
            return cookie.getValue().trim();
        }
        return null;
    }

    private static boolean isBlank(String value) {
        return (value == null) || value.trim().isEmpty();
    }
}
