/*
 * Stores Image objects as files on disk. The directory is built from the content definition's
 * "imageFSDir" property, the image type key and the first character of the content uid, and the
 * file name is uid.format. retrieve, persist and delete each build the same path and throw
 * FileServiceException when it cannot be built. Reading uses JAI "fileload"; writing uses JAI
 * "encode" unless the format contains "gif", in which case ImageIO does the write. Building the
 * directory also creates it on disk when it is missing, so retrieve and delete can create
 * directories too.
 */
package com.calberel.content.file;

import com.calberel.content.Content;
import com.calberel.content.Image;
import com.calberel.content.util.PropertiesHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ImageFileSystemStrategy implements FileServiceStrategy {

    @Override
    public Object retrieve(final Object obj) {
        // obj must be an Image; any other type fails this cast with ClassCastException.
        Image image = (Image) obj;
        String imagesDir = getImagesDirectory(image);
        String filename = getFileName(image);
        String imagePath = getImagePath(imagesDir, filename);
        if (imagePath == null) {
            throw new FileServiceException("Unable to get path to read image: " + filename, obj);
        }
        return retrieve(obj, imagePath);
    }

    /**
     * Loads any path without the Image-derived naming, and turns JAI's IllegalArgumentException
     * into a FileServiceException.
     */
    public static Object retrieve(final Object obj, String imagePath) {
        RenderedOp src = null;
        try {
            src = JAI.create("fileload", imagePath);
        } catch (IllegalArgumentException e) {
            throw new FileServiceException("Image file not found or could not be read: " + imagePath, obj);
        }
        return src;
    }

    @Override
    public boolean persist(final Object obj) {
        boolean result;
        Image image = (Image) obj;
        String imagesDir = getImagesDirectory(image);
        String filename = getFileName(image);
        String imagePath = getImagePath(imagesDir, filename);
        if (imagePath == null) {
            throw new FileServiceException("Unable to get path for image: " + filename, obj);
        }
        FileOutputStream stream = null;
        try {
            // The format is matched case-insensitively anywhere in the string, so both "GIF" and
            // "image/gif" take the ImageIO branch.
            if (image.getFormat().toLowerCase().indexOf("gif") == -1) {
                // use JAI to write image
                stream = new FileOutputStream(new File(imagePath));
                JAI.create(
                        "encode",
                        image.getImage(),
                        stream,
                        image.getFormat(), null);
                // The JAI branch reports success whenever encode returns without throwing.
                // ImageIO.write instead returns false when it has no writer for the format.
                result = true;
            } else {
                // use ImageIO to write image anyway
                result = ImageIO.write(
                        image.getImage(),
                        image.getFormat(),
                        new File(imagePath));
            }
        } catch (FileNotFoundException e) {
            throw new FileServiceException(e, obj);

        } catch (IllegalArgumentException e) {
            throw new FileServiceException(e, obj);

        } catch (IOException e) {
            throw new FileServiceException(e, obj);
        } finally {
            // The stream is opened only in the JAI branch; closeQuietly accepts the null left by
            // the gif branch.
            IOUtils.closeQuietly(stream);
        }
        return result;
    }

    @Override
    public boolean delete(final Object obj) {
        Image image = (Image) obj;
        String imagesDir = getImagesDirectory(image);
        String filename = getFileName(image);
        String imagePath = getImagePath(imagesDir, filename);
        if (imagePath == null) {
            throw new FileServiceException("Unable to get path to remove image: " + filename, obj);
        }
        // Returns false, without throwing, when the file is absent or cannot be deleted.
        return new File(imagePath).delete();
    }

    /**
     * Given an images directory and a file name, returns the image path,
     * or null if either is blank.
     */
    private String getImagePath(String imagesDir, String name) {
        // Blank means null, empty or whitespace only.
        if (StringUtils.isBlank(imagesDir) || StringUtils.isBlank(name)) {
            return null;
        }
        // Example: "/srv/images/thumb/k" and "k3a9.png" join to "/srv/images/thumb/k/k3a9.png"
        // where the separator is "/".
        StringBuffer path = new StringBuffer(imagesDir);
        path.append(File.separator);
        path.append(name);
        return path.toString();
    }

    /**
     * Returns a standard path to a images directory, creating it if missing. This path is defined as follows:<br>
     * <imageFSDir defined in content definition>/<imageType key>/UID first character
     *
     * @param image - <code>Image</code> that gets an images directory.
     * @return The images directory path.
     */
    public String getImagesDirectory(Image image) {
        // A fresh PropertiesHolder is loaded from the definition's properties on every call.
        Content content = image.getImageContent().getContent();

        PropertiesHolder propertiesHolder = new PropertiesHolder();
        propertiesHolder.setDefinitionProperties(content.getDefinition().getProperties());
        // The lookup defaults to "", so a missing property reaches the blank check below.
        String imgDir = propertiesHolder.getProperty(content.getDefinition().getVarName(), "imageFSDir", "");
        if (StringUtils.isBlank(imgDir)) {
            throw new FileServiceException("Unable to get image directory from definition", image);
        }

        // Example: imageFSDir "/srv/images", type key "thumb" and uid "k3a9" give
        // "/srv/images/thumb/k". An empty uid throws StringIndexOutOfBoundsException at charAt.
        StringBuffer imgDirBuf = new StringBuffer(imgDir);
        imgDirBuf.append(File.separator);
        imgDirBuf.append(image.getImageType().getKey());
        imgDirBuf.append(File.separator);
        imgDirBuf.append(content.getUid().charAt(0));

        File imagesDirFile = new File(imgDirBuf.toString());
        if (!imagesDirFile.exists()) {
            try {
                // forceMkdir also creates missing parent directories; an IOException is wrapped in
                // FileServiceException.
                FileUtils.forceMkdir(imagesDirFile);
            } catch (IOException e) {
                throw new FileServiceException(e, image);
            }
        }
        return imgDirBuf.toString();
    }

    /**
     * Returns a image file name (without path) for the <code>Image</code>. The name is built as follows:<br>
     * <Content.getUid>.<Image.format>
     *
     * @param image - <code>Image</code> that gets an image file name
     * @return The name of file constructed.
     */
    public String getFileName(Image image) {
        // Example: uid "k3a9" with format "png" gives "k3a9.png". The format is appended as
        // stored, so its case is kept.
        StringBuffer filenameBuf = new StringBuffer(image.getImageContent().getContent().getUid());
        filenameBuf.append(".");
        filenameBuf.append(image.getFormat());
        return filenameBuf.toString();
    }
}
