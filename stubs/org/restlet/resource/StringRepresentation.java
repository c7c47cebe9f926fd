/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.restlet.data.MediaType;

/**
 * Text held in memory, text/plain unless another media type is given.
 */
public class StringRepresentation extends Representation {

    private final String text;

    public StringRepresentation(CharSequence text) {
        this(text, MediaType.TEXT_PLAIN);
    }

    public StringRepresentation(CharSequence text, MediaType mediaType) {
        super(mediaType);
        this.text = text == null ? null : text.toString();
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public InputStream getStream() {
        return new ByteArrayInputStream(text == null ? new byte[0] : text.getBytes(getCharset()));
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        if (text != null) {
            outputStream.write(text.getBytes(getCharset()));
        }
    }

    @Override
    public String toString() {
        return text;
    }
}
