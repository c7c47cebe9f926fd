/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

/**
 * The content of a request or response: bytes of a media type, given as a stream or written to
 * one. The size is -1 when unknown.
 */
public abstract class Representation extends Variant {

    private long size = -1;

    public Representation(MediaType mediaType) {
        super(mediaType);
    }

    public abstract InputStream getStream() throws IOException;

    public abstract void write(OutputStream outputStream) throws IOException;

    /**
     * The content as text, decoded with the media type's charset parameter, else UTF-8.
     */
    public String getText() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        write(bytes);
        return bytes.toString(getCharset().name());
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    Charset getCharset() {
        String charset = getMediaType() == null ? null : getMediaType().getParameter("charset");
        try {
            return charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }
}
