/*
 * Turns multipart uploads into stored images, and stored images back into HTTP representations.
 * save drives the upload path. getFileItems parses the request under a size cap, with a progress
 * listener cached under the environment and content uids. getImageWrapper picks the "file" field,
 * resolves and checks its media type, and decodes it with JAI. getScaledImage fits the result
 * inside the image type's box, and fileService persists it. getRepresentation goes the other way,
 * loading pixels from fileService when they are absent. Size limits and the watermark flag come
 * from PropertiesHolder, with defaults.
 */
package com.calberel.content.images;

import com.calberel.content.ContentDefinition;
import com.calberel.content.Image;
import com.calberel.content.ImageException;
import com.calberel.content.ImageType;
import com.calberel.content.file.FileService;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.utils.cache.CacheHelper;
import com.sun.media.jai.codec.SeekableStream;

import java.awt.RenderingHints;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.media.jai.JAI;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.ext.fileupload.RestletFileUpload;
import org.restlet.resource.Representation;

@Name("imageHelper")
@Scope(ScopeType.EVENT)
public class ImageHelper {

    private static final Logger log = Logger.getLogger(ImageHelper.class);

    /**
     * Upload items larger than 1048576 bytes are written to temporary files by
     * DiskFileItemFactory; smaller ones stay in memory.
     */
    private static final int SIZE_THRESHOLD = 1048576;
    private static final long IMAGE_REQUEST_SIZE_MAX = 10485760L; // 10MB
    private static final long IMAGE_FILE_SIZE_MAX = 5242880L; // 5MB

    /**
     * Filled lazily on the first lookup and kept for the life of this event-scoped instance.
     */
    private List<MediaType> supportedTypes = new ArrayList<MediaType>();

    @In(create = true)
    private FileService fileService;

    /**
     * One factor is taken from the tighter of the two ratios and clamped to between 0 and 1, so
     * the image is never enlarged and keeps its aspect ratio. For example, an 800x600 source with
     * a 200x200 target gives hRatio 0.333 and wRatio 0.25, so the scale is 0.25 and the result is
     * 200x150.
     */
    private static PlanarImage formatImageSubsampleAverage(RenderedImage source, int width, int height, RenderingHints hints) {

        // determine scale
        double hRatio = (double) height / (double) source.getHeight();
        double wRatio = (double) width / (double) source.getWidth();
        double scale = Math.min(hRatio, wRatio);
        if (scale > 1D) {
            scale = 1D;
        }
        if (scale < 0D) {
            scale = 0D;
        }

        ParameterBlock scale_pb = new ParameterBlock();
        scale_pb.addSource(source).add(scale).add(scale);
        // getRendering evaluates the SubsampleAverage operation and returns it as a PlanarImage.
        return JAI.create("SubsampleAverage", scale_pb, hints).getRendering();
    }

    public PlanarImage getScaledImage(PlanarImage srcImage, ImageType imageType) {
        if (!imageType.isSized()) {
            return srcImage; // don't resize
        }
        int thumbWidth = imageType.getWidth();
        int thumbHeight = imageType.getHeight();
        double thumbRatio = thumbWidth / (double) thumbHeight;
        int imageWidth = srcImage.getWidth();
        int imageHeight = srcImage.getHeight();
        double imageRatio = imageWidth / (double) imageHeight;
        // When the image is wider than the box, the width is kept and the height derived;
        // otherwise the height is kept. For a 100x100 box (ratio 1) and a 400x200 image (ratio 2),
        // thumbHeight = (int)(100 / 2) = 50, giving 100x50.
        if (thumbRatio < imageRatio) {
            thumbHeight = (int) (thumbWidth / imageRatio);
        } else {
            thumbWidth = (int) (thumbHeight * imageRatio);
        }
        // The scale is derived again from these dimensions and capped at 1, so an image already
        // smaller than the box is returned at its own size.
        return getScaledImage(srcImage, thumbWidth, thumbHeight);
    }

    private PlanarImage getScaledImage(PlanarImage srcImage, int w, int h) {
        return formatImageSubsampleAverage(srcImage, w, h, new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY));
    }

    public boolean isWatermarkable(Image img) {
        return isWatermarkable(img.getImageContent().getContent().getDefinition());
    }

    public boolean isWatermarkable(ContentDefinition contentDefinition) {
        PropertiesHolder propertiesHolder = new PropertiesHolder();
        propertiesHolder.setDefinitionProperties(contentDefinition.getProperties());
        // The watermark flag is looked up under the definition's varName and defaults to false.
        return propertiesHolder.getBooleanProperty(contentDefinition.getVarName(), "watermark", false);
    }

    public long getImageFileSizeMax(PropertiesHolder propertiesHolder) {
        // Defaults to 5242880 bytes unless "imageFileSizeMax" is set.
        return propertiesHolder.getLongProperty("imageFileSizeMax", IMAGE_FILE_SIZE_MAX);
    }

    public long getImageRequestSizeMax(PropertiesHolder propertiesHolder) {
        // Defaults to 10485760 bytes unless "imageRequestSizeMax" is set; getFileItems applies it
        // as the whole-request limit.
        return propertiesHolder.getLongProperty("imageRequestSizeMax", IMAGE_REQUEST_SIZE_MAX);
    }

    public Representation getRepresentation(Image image) {
        if (image == null) {
            return null;
        }
        // Pixels are loaded from the file service on first use and stored on the Image, so later
        // calls reuse them. The result is null when the image, its pixels or its format is
        // missing.
        if (image.getImage() == null) {
            image.setImage((PlanarImage) fileService.retrieve(image));
        }
        if (image.getImage() != null && !StringUtils.isBlank(image.getFormat())) {
            return new ImageOutputStreamRepresentation(image.getImage(), image.getFormat());
        }
        return null;
    }

    public boolean isSupportedMediaType(MediaType mediaType) {
        // A null media type counts as unsupported; otherwise membership is tested with MediaType
        // equality against the lazily built list.
        return ((mediaType != null) && (getSupportedMediaTypes().contains(mediaType)));
    }

    private List<MediaType> getSupportedMediaTypes() {
        if (supportedTypes.isEmpty()) {
            supportedTypes.add(MediaType.IMAGE_GIF);
            supportedTypes.add(MediaType.IMAGE_JPEG);
            supportedTypes.add(MediaType.IMAGE_PNG);
            // add some MIME types for IE compatibility
            supportedTypes.add(new MediaType("image/pjpeg", "Hack for IE"));
            supportedTypes.add(new MediaType("image/x-png", "Hack for IE"));
        }
        return supportedTypes;
    }

    public PlanarImage getImage(FileItem fileItem) {
        try {
            // retrieve datastream from stream
            SeekableStream s = SeekableStream.wrapInputStream(fileItem.getInputStream(), true);
            try {
                // strip meta data
                RenderedOp image = JAI.create("stream", s);

                // render
                return image.getRendering();
            } finally {
                s.close();
            }
        } catch (IOException e) {
            // ImageException is thrown here without a throws clause, so it is unchecked and
            // reaches callers such as save.
            throw new ImageException("Unable to get content from FileItem.", e);
        }
    }

    /**
     * Returns null when the field is missing or its type is unsupported, logging a warning in both
     * cases; callers must check for null.
     */
    public ImageWrapper getImageWrapper(List<FileItem> fileItems, String fieldName, ImageType imageType) {
        ImageWrapper imageWrapper = null;

        // get image from request
        FileItem fileItem = getFileItem(fileItems, fieldName);
        if (fileItem != null) {
            // determine mime type for this image item
            MediaType mediaType = resolveMediaType(imageType, fileItem);

            if (isSupportedMediaType(mediaType)) {
                // strip any meta data
                imageWrapper = new ImageWrapper(getImage(fileItem), mediaType);
            } else {
                log.warn("Unsupported media type: " + fileItem.getContentType());
            }
        } else {
            log.warn("Unable to get image from request using field name: " + fieldName);
        }
        return imageWrapper;
    }

    public MediaType resolveMediaType(ImageType imageType, FileItem fileItem) {

        // see if we should force the mime type based on the imageType's defaultMimeType parameter
        if (imageType.isForcedMimeType()) {
            MediaType forcedType = MediaType.valueOf(imageType.getDefaultMimeType());
            if (forcedType != null) {
                return forcedType;
            }
            StringBuffer buf = new StringBuffer("Unable to force mime type of '").append(imageType.getDefaultMimeType());
            buf.append("' for imageType '").append(imageType.getKey()).append("'");
            log.warn(buf.toString());
        }
        if (fileItem == null) {
            return null;
        }
        return MediaType.valueOf(fileItem.getContentType());
    }

    public FileItem getFileItem(List<FileItem> fileItems, String fieldName) {
        // Returns the first item whose field name matches, or null when none does.
        for (FileItem fileItem : fileItems) {
            if (fileItem.getFieldName().equals(fieldName)) {
                return fileItem;
            }
        }
        return null;
    }

    public List<FileItem> getFileItems(Request request, Image image, PropertiesHolder propertiesHolder) {
        // Create a factory for disk-based file items
        DiskFileItemFactory diskFileItemFactory = new DiskFileItemFactory();
        diskFileItemFactory.setSizeThreshold(SIZE_THRESHOLD);

        // add progress listener to the cache so it can be picked up later
        // to query progress and display status
        ContentProgressListener contentProgressListener = new ContentProgressListener(propertiesHolder.getIntProperty("uploadFormItem", 0));

        // The listener is registered before parsing so that a separate status request can find it
        // by environment uid and content uid while the upload is still running.
        CacheHelper.getInstance().add("ContentProgressListeners", image.getEnvironment().getUid(),
                image.getImageContent().getContent().getUid(), contentProgressListener);

        // Create a new file upload handler
        RestletFileUpload rfu = new RestletFileUpload(diskFileItemFactory);

        // add ProgressListener
        rfu.setProgressListener(contentProgressListener);

        // add size limit
        rfu.setSizeMax(getImageRequestSizeMax(propertiesHolder));

        try {
            // Parse the request
            return rfu.parseRequest(request);
        } catch (FileUploadException e) {
            throw new ImageException("Cannot parse request.", e);
        }
    }

    /**
     * Returns the parsed items on success, so the caller can read other form fields. Returns null,
     * with nothing persisted, when parsing fails or the "file" field holds no supported image.
     */
    public List<FileItem> save(Image image, ImageType imageType, Request request, PropertiesHolder propertiesHolder) throws ImageException {
        // get items from submitted form
        List<FileItem> fileItems = null;
        try {
            fileItems = getFileItems(request, image, propertiesHolder);
        } catch (ImageException e) {
            StringBuffer buf = new StringBuffer("Cannot save image for type '").append(imageType);
            buf.append("' for content '").append(image.getImageContent().getContent().getUid()).append("'");
            log.error(buf.toString(), e);
            return null;
        }

        // get image from items, check it is supported and strip any meta-data
        ImageWrapper imageWrapper = getImageWrapper(fileItems, "file", imageType);
        if (imageWrapper != null) {

            // resize image if required and save
            image.setImage(getScaledImage(imageWrapper.getImage(), imageType));
            // Uses the resolved media type, which may be the forced one, rather than the raw
            // content type from the upload.
            image.setMimeType(imageWrapper.getMediaType().getName());

            // persist image
            fileService.persist(image);
            return fileItems;
        }
        return null;
    }
}
