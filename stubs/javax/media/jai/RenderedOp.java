/*
 * Stand-in for javax.media.jai.RenderedOp of Java Advanced Imaging (not served by any registry),
 * written from this project's callers. The operation runs when JAI.create is called, so the
 * result already holds its pixels.
 */
package javax.media.jai;

import java.awt.image.BufferedImage;

/**
 * The result of a JAI.create operation. It is itself a PlanarImage, so callers may cast it to one.
 */
public class RenderedOp extends PlanarImage {

    RenderedOp(BufferedImage image) {
        super(image);
    }

    /**
     * The rendered image. The pixels were computed by JAI.create, so this is the operation itself.
     */
    public PlanarImage getRendering() {
        return this;
    }
}
