/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * Hands each call to the restlet of the route whose URI template matches the request's whole path
 * (without the query; a trailing "/" is ignored, so "" and "/" are the same). A "{name}" variable
 * matches one non-empty segment and its decoded value goes into the request attributes. When more
 * than one route matches, the one with most literal characters wins (the first attached on a tie).
 * Without a match the answer is 404.
 */
public class Router extends Restlet {

    private final List<Route> routes = new CopyOnWriteArrayList<Route>();

    public Router(Context context) {
        super(context);
    }

    public Route attach(String uriPattern, Restlet target) {
        Route route = new Route(uriPattern, target);
        routes.add(route);
        return route;
    }

    @Override
    public void handle(Request request, Response response) {
        String path = normalise(request.getResourceRef() == null ? null : request.getResourceRef().getPath());
        Route best = null;
        for (Route route : routes) {
            if (route.matches(path, null) && (best == null || route.getLiteralLength() > best.getLiteralLength())) {
                best = route;
            }
        }
        if (best != null) {
            best.matches(path, request.getAttributes());
            best.getNext().handle(request, response);
        } else {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        }
    }

    /**
     * The path with one trailing "/" dropped; null becomes "".
     */
    static String normalise(String path) {
        if (path == null) {
            return "";
        }
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
