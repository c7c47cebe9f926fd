/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet;

import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * Something that handles calls: a request and the response to fill in. The base handles nothing.
 */
public abstract class Restlet {

    private Context context;

    public Restlet() {
    }

    public Restlet(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Handles a call. The base does nothing, so the response stays as it is.
     */
    public void handle(Request request, Response response) {
    }

    public void start() throws Exception {
    }

    public void stop() throws Exception {
    }
}
