/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet;

import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Resource;

/**
 * Finds the resource for a call and dispatches the call to it by method. No resource, or one that
 * is not available, gives 404; a method the resource does not allow gives 405.
 */
public class Finder extends Restlet {

    public Finder(Context context) {
        super(context);
    }

    /**
     * The resource that handles the call, initialised for it; null when there is none.
     */
    protected Resource createTarget(Request request, Response response) {
        return null;
    }

    @Override
    public void handle(Request request, Response response) {
        Resource target = createTarget(request, response);
        if (target == null || !target.isAvailable()) {
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
        Method method = request.getMethod();
        if (Method.GET.equals(method) || Method.HEAD.equals(method)) {
            if (target.allowGet()) {
                target.handleGet();
                return;
            }
        } else if (Method.POST.equals(method)) {
            if (target.allowPost()) {
                target.handlePost();
                return;
            }
        } else if (Method.PUT.equals(method)) {
            if (target.allowPut()) {
                target.handlePut();
                return;
            }
        } else if (Method.DELETE.equals(method)) {
            if (target.allowDelete()) {
                target.handleDelete();
                return;
            }
        }
        response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
