/*
 * Serves one content item's image to an admin viewer, in the size named by the "type" request
 * attribute. init resolves the image type and the content, and isValid admits only content whose
 * extension is an ImageContent. represent then checks view permission and loads the stored image
 * of that type. When none is stored, it scales the original into a new, persisted one. The
 * resolved type, content, extension and image are kept in fields, and the component is scoped to a
 * single Seam event.
 */
package com.calberel.content.admin;

import com.calberel.content.Content;
import com.calberel.content.ContentService;
import com.calberel.content.Image;
import com.calberel.content.ImageContent;
import com.calberel.content.ImageService;
import com.calberel.content.ImageType;
import com.calberel.content.file.FileService;
import com.calberel.content.images.ImageHelper;
import com.calberel.kiwi.Environment;
import com.calberel.utils.BaseResource;

import javax.media.jai.PlanarImage;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.ext.seam.SeamController;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;

@Name("adminImageResource")
@Scope(ScopeType.EVENT)
public class ImageResource extends BaseResource {

    private final static Logger log = Logger.getLogger(ImageResource.class);

    /**
     * Supplies the relationship actions whose isAllowView decides whether represent serves
     * anything.
     */
    @In(create = true)
    private ContentAdminBrowser contentAdminBrowser;

    @In(create = true)
    protected ImageService imageService;

    @In(create = true)
    protected ImageHelper imageHelper;

    @In(create = true)
    protected FileService fileService;

    @In
    private Environment environment;

    @In(create = true)
    private ContentService contentService;

    private ImageType imageType;
    private ImageContent imageContent;
    private Content content;
    private Image image;

    public ImageResource() {
        super();
    }

    public ImageResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        Form form = request.getResourceRef().getQueryAsForm();
        imageType = getImageType(form);
        content = getContent(form);
    }

    @Override
    public boolean isValid() {
        // represent casts the extension to ImageContent without checking it again, so it relies on
        // this test.
        return super.isValid() && (content != null) && (content.getExtension() instanceof ImageContent);
    }

    public String getTemplatePath() {
        return "";
    }

    @Override
    public Representation represent(Variant variant) throws ResourceException {
        Representation representation = null;
        // Permission is checked before any file is read or any image is created.
        if (contentAdminBrowser.getRelationshipActions().isAllowView()) {
            imageContent = (ImageContent) content.getExtension();
            image = imageContent.getImageByType(imageType);
            // No image of this type is stored yet, so one is derived from the original.
            if (image == null) {
                image = createRequestedImage();
            } else {
                // Only a stored image needs its pixels read from the file store.
                image.setImage((PlanarImage) fileService.retrieve(image));
            }
            // A null here covers a missing original, a missing file and a failed retrieve.
            if ((image != null) && (image.getImage() != null)) {
                representation = imageHelper.getRepresentation(image);
            }
            // Any failure above, including the helper returning no representation, ends as not
            // found rather than an empty body.
            if (representation == null) {
                notFound();
            }
        } else {
            notAuthorized();
        }
        return representation;
    }

    public ImageType getImageType(Form form) {
        form.getFirstValue("type");
        return imageService.getImageType(environment, (String) getRequest().getAttributes().get("type"), true);
    }

    private Content getContent(Form form) {
        return contentService.getContentByUID((String) getRequest().getAttributes().get("imageUid"));
    }

    /**
     * Returns null when the original Image or its file is missing. Otherwise it scales the
     * original to imageType, adds the result to the content and persists its file.
     */
    protected Image createRequestedImage() {
        Image newImage = null;
        Image originalImage = imageContent.getOriginalImage();
        if (originalImage != null) {
            PlanarImage pOriginalImage = (PlanarImage) fileService.retrieve(originalImage);
            if (pOriginalImage != null) {
                // The transaction is begun before the new Image is attached to imageContent, so
                // the addition happens inside it.
                SeamController.getInstance().beginTransaction();
                newImage = new Image(imageContent, imageType);
                imageContent.add(newImage);
                PlanarImage scaledImage = imageHelper.getScaledImage(pOriginalImage, imageType);
                newImage.setImage(scaledImage);
                MediaType mediaType = imageHelper.resolveMediaType(imageType, null);
                // The MIME type comes from the type's resolved media type. When the type resolves
                // to none, it falls back to the original's, so the derived image is never left
                // without one.
                if (mediaType != null) {
                    newImage.setMimeType(mediaType.getName());
                } else {
                    newImage.setMimeType(originalImage.getMimeType());
                }
                // The scaled pixels are written to the file store.
                fileService.persist(newImage);
            } else {
                log.warn("Unable to get original image for request: " + getRequest().getResourceRef());
            }
        } else {
            log.warn("Unable to get original image file for ImageContent: " + imageContent.getUid());
        }
        return newImage;
    }
}
