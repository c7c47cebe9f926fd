package com.calberel.content.images;

import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.media.jai.PlanarImage;

import org.restlet.data.MediaType;
import org.restlet.resource.OutputRepresentation;

/**
 * Encodes lazily. ImageIO writes the image only when Restlet calls write; the media type is
 * "image/" followed by the same format string. A format ImageIO has no writer for fails the write.
 */
public class ImageOutputStreamRepresentation extends OutputRepresentation {

    private PlanarImage image;
    private String format;

    public ImageOutputStreamRepresentation(PlanarImage image, String format) {
        super(new MediaType("image/" + format));
        this.image = image;
        this.format = format;
    }

    @Override
    public void write(OutputStream outputStream) throws IOException {
        if (!ImageIO.write(image, format, outputStream)) {
            throw new IOException("No image writer for format " + format);
        }
    }
}
