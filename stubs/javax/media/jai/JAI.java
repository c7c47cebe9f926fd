/*
 * Stand-in for javax.media.jai.JAI of Java Advanced Imaging (not served by any registry), written
 * from this project's callers. It offers the operations they use: "fileload", "stream", "encode"
 * and "SubsampleAverage", done with javax.imageio and java.awt. Operation names ignore case.
 */
package javax.media.jai;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

/**
 * Runs an operation at once and returns its result as a RenderedOp. Failures are unchecked:
 * IllegalArgumentException for a bad argument, an unknown operation, a file or stream that cannot
 * be decoded, or an image that cannot be encoded.
 */
public final class JAI {

    private JAI() {
    }

    /**
     * "fileload": param is the path of an image file, which is decoded. A missing or unreadable
     * file gives IllegalArgumentException.<br>
     * "stream": param is an InputStream (a SeekableStream), decoded to its pixels only; metadata
     * is dropped. The stream is not closed.
     */
    public static RenderedOp create(String opName, Object param) {
        if ("fileload".equalsIgnoreCase(opName)) {
            if (!(param instanceof String)) {
                throw new IllegalArgumentException("fileload needs a file path: " + param);
            }
            File file = new File((String) param);
            try {
                return new RenderedOp(decoded(ImageIO.read(file), file));
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to read image file: " + file, e);
            }
        }
        if ("stream".equalsIgnoreCase(opName)) {
            if (!(param instanceof InputStream)) {
                throw new IllegalArgumentException("stream needs an InputStream: " + param);
            }
            try {
                return new RenderedOp(decoded(ImageIO.read((InputStream) param), "stream"));
            } catch (IOException e) {
                throw new IllegalArgumentException("Unable to read image from stream", e);
            }
        }
        throw new IllegalArgumentException("Unsupported operation: " + opName);
    }

    /**
     * "encode": writes image (a RenderedImage) to out (an OutputStream) in the ImageIO format
     * named by format, e.g. "jpeg" or "png"; param is ignored (callers pass null). The stream is
     * flushed and closed afterwards, also on failure. JPEG cannot hold alpha, so an image with
     * alpha loses it before a JPEG is written. A format with no ImageIO writer for the image, or a
     * write error, gives IllegalArgumentException. Returns the encoded image.
     */
    public static RenderedOp create(String opName, Object image, Object out, Object format, Object param) {
        if (!"encode".equalsIgnoreCase(opName)) {
            throw new IllegalArgumentException("Unsupported operation: " + opName);
        }
        if (!(image instanceof RenderedImage) || !(out instanceof OutputStream) || !(format instanceof String)) {
            throw new IllegalArgumentException("encode needs an image, an OutputStream and a format name");
        }
        BufferedImage buffered = PlanarImage.toBufferedImage((RenderedImage) image);
        String formatName = (String) format;
        if (("jpeg".equalsIgnoreCase(formatName) || "jpg".equalsIgnoreCase(formatName))
                && buffered.getColorModel().hasAlpha()) {
            buffered = withoutAlpha(buffered);
        }
        OutputStream stream = (OutputStream) out;
        try {
            boolean written;
            try {
                written = ImageIO.write(buffered, formatName, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            if (!written) {
                throw new IllegalArgumentException("No image writer for format: " + formatName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Unable to encode image as " + formatName, e);
        }
        return new RenderedOp(buffered);
    }

    /**
     * "SubsampleAverage": scales source 0 of the block by the Double parameters 0 (x) and 1 (y)
     * with area averaging. Each side keeps at least one pixel. The hints are set on the drawing
     * graphics; they may be null.
     */
    public static RenderedOp create(String opName, ParameterBlock args, RenderingHints hints) {
        if (!"SubsampleAverage".equalsIgnoreCase(opName)) {
            throw new IllegalArgumentException("Unsupported operation: " + opName);
        }
        RenderedImage source = args.getRenderedSource(0);
        if (source == null) {
            throw new IllegalArgumentException("SubsampleAverage needs a rendered source");
        }
        BufferedImage src = PlanarImage.toBufferedImage(source);
        int width = Math.max(1, (int) Math.round(src.getWidth() * args.getDoubleParameter(0)));
        int height = Math.max(1, (int) Math.round(src.getHeight() * args.getDoubleParameter(1)));
        int type = src.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage scaled = new BufferedImage(width, height, type);
        Graphics2D g = scaled.createGraphics();
        try {
            if (hints != null) {
                g.setRenderingHints(hints);
            }
            g.drawImage(src.getScaledInstance(width, height, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        } finally {
            g.dispose();
        }
        return new RenderedOp(scaled);
    }

    /**
     * ImageIO.read answers null when no reader knows the data.
     */
    private static BufferedImage decoded(BufferedImage image, Object source) {
        if (image == null) {
            throw new IllegalArgumentException("Not a readable image: " + source);
        }
        return image;
    }

    /**
     * Copies the colour of every pixel into an RGB image, leaving the alpha behind.
     */
    private static BufferedImage withoutAlpha(BufferedImage image) {
        int w = image.getWidth();
        int h = image.getHeight();
        BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        rgb.setRGB(0, 0, w, h, image.getRGB(0, 0, w, h, null, 0, w), 0, w);
        return rgb;
    }
}
