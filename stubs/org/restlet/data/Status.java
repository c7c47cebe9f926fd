/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

/**
 * A response status: an HTTP code and its name. Statuses are equal when their codes are.
 */
public final class Status {

    public static final Status SUCCESS_OK = new Status(200, "OK");
    public static final Status SUCCESS_NO_CONTENT = new Status(204, "No Content");
    public static final Status REDIRECTION_SEE_OTHER = new Status(303, "See Other");
    public static final Status CLIENT_ERROR_BAD_REQUEST = new Status(400, "Bad Request");
    public static final Status CLIENT_ERROR_UNAUTHORIZED = new Status(401, "Unauthorized");
    public static final Status CLIENT_ERROR_FORBIDDEN = new Status(403, "Forbidden");
    public static final Status CLIENT_ERROR_NOT_FOUND = new Status(404, "Not Found");
    public static final Status CLIENT_ERROR_METHOD_NOT_ALLOWED = new Status(405, "Method Not Allowed");
    public static final Status SERVER_ERROR_INTERNAL = new Status(500, "Internal Server Error");

    private final int code;
    private final String name;
    public Status(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public boolean isSuccess() {
        return code >= 200 && code < 300;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Status && ((Status) other).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    /**
     * E.g. "404 Not Found".
     */
    @Override
    public String toString() {
        return code + " " + name;
    }
}
