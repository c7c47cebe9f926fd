/*
 * Pairs a decoded image with the media type resolved for its upload, so that save can set both on
 * the Image after getImageWrapper returns.
 */
package com.calberel.content.images;

import java.io.Serializable;

import javax.media.jai.PlanarImage;

import org.restlet.data.MediaType;

public class ImageWrapper implements Serializable {

    private PlanarImage image;
    private MediaType mediaType;

    private ImageWrapper() {
    }

    public ImageWrapper(PlanarImage image, MediaType mediaType) {
        this();
        this.image = image;
        this.mediaType = mediaType;
    }

    public PlanarImage getImage() {
        return image;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
