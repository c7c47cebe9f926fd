/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

/**
 * Content produced by writing it; it is written only when the response is sent (or its stream or
 * text asked for).
 */
public abstract class OutputRepresentation extends Representation {

    public OutputRepresentation(MediaType mediaType) {
        super(mediaType);
    }

    /**
     * The written content, buffered in memory.
     */
    @Override
    public InputStream getStream() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
