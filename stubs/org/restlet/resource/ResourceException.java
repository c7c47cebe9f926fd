/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.resource;

import org.restlet.data.Status;

/**
 * Ends the handling of a call with a status; for a cause alone, 500.
 */
public class ResourceException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Status status;

    public ResourceException(Status status) {
        super(String.valueOf(status));
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
