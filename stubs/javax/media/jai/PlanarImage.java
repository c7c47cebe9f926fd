/*
 * Stand-in for javax.media.jai.PlanarImage of Java Advanced Imaging (not served by any registry),
 * written from this project's callers. It holds its pixels in a java.awt.image.BufferedImage.
 */
package javax.media.jai;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * A rendered image backed by a BufferedImage. Every RenderedImage method answers from that
 * image, so ImageIO can write a PlanarImage like any other RenderedImage.
 */
public class PlanarImage implements RenderedImage {

    private final BufferedImage delegate;

    public PlanarImage(BufferedImage image) {
        if (image == null) {
            throw new IllegalArgumentException("image must not be null");
        }
        this.delegate = image;
    }

    /**
     * A BufferedImage is returned as is. Other images are copied into one whose raster starts at
     * 0,0, as BufferedImage requires.
     */
    protected static BufferedImage toBufferedImage(RenderedImage image) {
        if (image instanceof BufferedImage) {
            return (BufferedImage) image;
        }
        ColorModel colorModel = image.getColorModel();
        if (colorModel == null) {
            throw new IllegalArgumentException("image has no color model");
        }
        Raster data = image.getData();
        WritableRaster raster = data.createCompatibleWritableRaster(image.getWidth(), image.getHeight());
        raster.setRect(-data.getMinX(), -data.getMinY(), data);
        return new BufferedImage(colorModel, raster, colorModel.isAlphaPremultiplied(), null);
    }

    /**
     * The image all calls are answered from.
     */
    protected BufferedImage getDelegate() {
        return delegate;
    }

    public Vector<RenderedImage> getSources() {
        return getDelegate().getSources();
    }

    public Object getProperty(String name) {
        return getDelegate().getProperty(name);
    }

    public String[] getPropertyNames() {
        return getDelegate().getPropertyNames();
    }

    public ColorModel getColorModel() {
        return getDelegate().getColorModel();
    }

    public SampleModel getSampleModel() {
        return getDelegate().getSampleModel();
    }

    public int getWidth() {
        return getDelegate().getWidth();
    }

    public int getHeight() {
        return getDelegate().getHeight();
    }

    public int getMinX() {
        return getDelegate().getMinX();
    }

    public int getMinY() {
        return getDelegate().getMinY();
    }

    public int getNumXTiles() {
        return getDelegate().getNumXTiles();
    }

    public int getNumYTiles() {
        return getDelegate().getNumYTiles();
    }

    public int getMinTileX() {
        return getDelegate().getMinTileX();
    }

    public int getMinTileY() {
        return getDelegate().getMinTileY();
    }

    public int getTileWidth() {
        return getDelegate().getTileWidth();
    }

    public int getTileHeight() {
        return getDelegate().getTileHeight();
    }

    public int getTileGridXOffset() {
        return getDelegate().getTileGridXOffset();
    }

    public int getTileGridYOffset() {
        return getDelegate().getTileGridYOffset();
    }

    public Raster getTile(int tileX, int tileY) {
        return getDelegate().getTile(tileX, tileY);
    }

    public Raster getData() {
        return getDelegate().getData();
    }

    public Raster getData(Rectangle rect) {
        return getDelegate().getData(rect);
    }

    public WritableRaster copyData(WritableRaster raster) {
        return getDelegate().copyData(raster);
    }
}
