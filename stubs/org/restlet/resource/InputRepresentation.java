/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.resource;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;

/**
 * Content read from a stream, e.g. a request body. It can be read only once.
 */
public class InputRepresentation extends Representation {

    private final InputStream stream;

    public InputRepresentation(InputStream stream, MediaType mediaType) {
        super(mediaType);
        this.stream = stream;
    }

    @Override
    public InputStream getStream() {
        return stream;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        stream.transferTo(outputStream);
    }
}
