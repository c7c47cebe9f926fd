package com.calberel.content.images;

import java.io.Serializable;

import javax.media.jai.PlanarImage;

import org.restlet.data.MediaType;

/**
 * Pairs a decoded upload with the media type resolved for it, so save can store both the scaled
 * image and its mime type.
 */
public class ImageWrapper implements Serializable {

    private PlanarImage bufferedImage;
    private MediaType mediaType;

    private ImageWrapper() {
    }

    public ImageWrapper(PlanarImage bufImage, MediaType mType) {
        this();
        bufferedImage = bufImage;
        mediaType = mType;
    }

    public PlanarImage getImage() {
        return bufferedImage;
    }

    public MediaType getMediaType() {
        return mediaType;
    }
}
