/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.resource;

import org.restlet.data.MediaType;

/**
 * One form in which a resource can be represented, described by its media type.
 */
public class Variant {

    private MediaType mediaType;

    public Variant(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        return String.valueOf(mediaType);
    }
}
