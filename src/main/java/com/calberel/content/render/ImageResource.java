/*
 * Serves one image of a content item at the size named by the request's "type" query value, and
 * handles uploads, metadata edits and deletes for that size. init resolves imageType from the
 * query, and isValid requires it unless the view is "progress". The progress view reports upload
 * progress from a cache entry keyed by environment and content uid. GET and the "image" view look
 * up the stored image for the type, and when none exists createImage scales the original and
 * persists the result. Uploads add or replace the image of the type and publish the relationship
 * on success; the relationship is moved to trash once no images remain.
 */
package com.calberel.content.render;

import com.calberel.content.Content;
import com.calberel.content.ContentExtension;
import com.calberel.content.ContentStatus;
import com.calberel.content.Feedback;
import com.calberel.content.FeedbackHelper;
import com.calberel.content.Image;
import com.calberel.content.ImageContent;
import com.calberel.content.ImageService;
import com.calberel.content.ImageType;
import com.calberel.content.ImageTypeService;
import com.calberel.content.Relationship;
import com.calberel.content.file.FileService;
import com.calberel.content.images.ContentProgressListener;
import com.calberel.content.images.ImageHelper;
import com.calberel.kiwi.Site;
import com.calberel.utils.cache.CacheHelper;

import java.util.Map;

import javax.media.jai.PlanarImage;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.json.JSONException;
import org.json.JSONObject;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.ext.seam.SeamController;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.Variant;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A RESTful Web Service that is a Image.
 */
@Name("imageResource")
@Scope(ScopeType.EVENT)
public class ImageResource extends SingleResource {

    private static final Logger log = Logger.getLogger(ImageResource.class);

    @In(create=true)
    private ImageTypeService imageTypeService;

    @In(create = true)
    protected ImageService imageService;

    @In(create = true)
    protected ImageHelper imageHelper;

    @In(create = true)
    protected FileService fileService;

    @In(create = true)
    protected FeedbackHelper feedbackHelper;

    @In
    protected Site site;

    /**
     * Set by init from the request's "type" value and used by every lookup, save and delete below;
     * when it is null, isValid rejects all views except progress.
     */
    protected ImageType imageType;

    public ImageResource() {
        super();
    }

    public ImageResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        // Resolved during init so that isValid and all later handlers see the same type.
        imageType = getImageType(request.getResourceRef().getQueryAsForm());
    }

    @Override
    public boolean isValid() {
        // A progress request needs no image type because it only reads the cached listener, so it
        // passes even when no type resolves.
        return super.isValid() && ((imageType != null) || view.equals("progress"));
    }

    @Override
    public Map<String, Object> getTemplateValues() {
        Map<String, Object> values = super.getTemplateValues();
        // Adds every image type of the environment, so templates can offer the other sizes.
        values.put("imageTypes", imageTypeService.getImageTypes(environment));
        return values;
    }

    @Override
    public JSONObject getJSONObject() throws JSONException {
        if(view.equals("progress")) {
            return getProgressJSONObject();
        } else {
            return super.getJSONObject();
        }
    }

    /**
     * Returns an empty object when no listener is cached, so a client polling for progress always
     * gets valid JSON.
     */
    protected JSONObject getProgressJSONObject() throws JSONException {
        JSONObject obj = new JSONObject();
        ContentProgressListener contentProgressListener = getContentProgressListener();
        if (contentProgressListener != null) {
            obj.put("progress", contentProgressListener.getJSONObject());
        }
        return obj;
    }

    @Override
    public Element getElement(Document document) {
        if(view.equals("progress")) {
            return getProgressElement(document);
        } else {
            return super.getElement(document);
        }
    }

    /**
     * Uses the same root name as a normal single resource; the listener's element is appended only
     * when one is cached, otherwise the root stays empty.
     */
    protected Element getProgressElement(Document document) {
        ContentProgressListener contentProgressListener = getContentProgressListener();
        Element element = document.createElement("SingleResource");
        if (contentProgressListener != null) {
            element.appendChild(contentProgressListener.getElement(document));
        }
        return element;
    }

    /**
     * Checks view permission first. The progress view skips the image lookup. Otherwise getImage
     * may scale and persist a missing size, so a GET can create a stored image. The result is not
     * found when neither the sized image nor the original is available, and an error when the
     * content has no ImageContent extension.
     */
    @Override
    public void handleGet() {

        log.debug("handleGet");
        Image image;
        Content content = contentBrowser.getContent();

        if (isAllowView()) {
            if(view.equals("progress")) {
               super.handleGet();
            } else if (content.getExtension() != null && content.getExtension() instanceof ImageContent) {
                ImageContent imageContent = (ImageContent) content.getExtension();
                image = getImage(imageContent);
                if (image != null) {
                    super.handleGet();
                } else {
                    log.debug("Image not found for image type: " + imageType.getName());
                    notFound();
                }
            } else {
                log.error("ImageContent ContentExtension not available: " + getRequest().getResourceRef());
                error();
            }
        } else {
            notAuthorized();
        }

    }

    /**
     * Only the "image" view returns binary data; every other view falls through to the superclass
     * representation. If the image record, its stored pixels or the built representation is null,
     * notFound is set and null is returned.
     */
    @Override
    public Representation represent(Variant variant) throws ResourceException {

        Representation representation = null;
        Image image;

        if (view.equals("image")) {

            Content content = contentBrowser.getContent();
            if (content.getExtension() != null && content.getExtension() instanceof ImageContent) {
                ImageContent imageContent = (ImageContent) content.getExtension();
                // get image
                image = getImage(imageContent);

                // check Image is OK
                if (image != null) {
                    // The Image entity holds only metadata, so its pixels are loaded from the file
                    // store and attached before imageHelper can build a representation.
                    image.setImage((PlanarImage) fileService.retrieve(image));
                    if (image.getImage() != null) {

                        // build Representation out of Image
                        representation = imageHelper.getRepresentation(image);
                    }
                }

                // check everything is OK
                if (representation == null) {
                    log.warn("Unable to get Image object, file and Representation: " + getRequest().getResourceRef());
                    notFound();
                }

            } else {

                log.error("ImageContent ContentExtension not available: " + getRequest().getResourceRef());
                error();
            }

        } else {
            representation = super.represent(variant);
        }

        return representation;
    }

    /**
     * A PUT reuses the existing image of the requested type, so the upload overwrites it; any
     * other method always adds a new Image. The result is true only when the upload produced image
     * data, field items came back, and a terms field was "true".
     */
    @Override
    protected boolean handleMultiPartForm() {
        boolean valid = false;
        // Defaults to false, so a form that sends neither terms field is rejected below.
        boolean termsAndConditions = false;
        ImageContent imageContent;
        Image image = null;
        Content content = submissionWrapper.getContentB();
        ContentExtension extension = submissionWrapper.getContentB().getExtension();
        Relationship relationship = submissionWrapper.getRelationship();

        if ((extension != null) && (extension instanceof ImageContent)) {
            imageContent = (ImageContent) extension;

            if (getRequest().getMethod().equals(Method.PUT)) {
                image = imageContent.getImageByType(imageType);
            }

            if (image == null) {
                image = new Image(imageContent, imageType);
                imageContent.add(image);
            }

            // save stores the upload against the image and returns every parsed part, including
            // the plain form fields read in the loop below.
            fileItems = imageHelper.save(image, imageType, getRequest(), propertiesHolder);

            // A non-null image after save is the sign that the upload succeeded.
            if (image.getImage() != null) {
                // imageFile uploaded correctly
                relationship.setStatus(ContentStatus.PUBLISH);

                // loop through other fieldItems and set populate Image attributes
                if (fileItems != null) {
                    for (FileItem fileItem : fileItems) {
                        // first deal with all FormFields
                        if (fileItem.isFormField()) {
                            if (fileItem.getFieldName().equals("title")) {
                                content.setValueTextShort(fileItem.getString());
                            }
                            if (fileItem.getFieldName().equals("description")) {
                                content.setValueTextLong(fileItem.getString());
                            }
                            if(fileItem.getFieldName().equals("tac")) {
                                // Boolean.valueOf gives true only for "true" in any letter case.
                                // Because both field names write this one flag, the one that comes
                                // later in the form wins.
                                termsAndConditions = Boolean.valueOf(fileItem.getString());
                            }
                            if(fileItem.getFieldName().equals("acceptTsAndCs")) {
                                termsAndConditions = Boolean.valueOf(fileItem.getString());
                            }
                        }
                    }
                    // valid is set only inside this null check, so a stored upload with no field
                    // items still returns false.
                    valid = true;
                }

            } else {

                log.warn("Image file upload found failed.");
                // Undoes the add above. If the content had no other images (for example its first
                // upload failed), it is left empty and its relationship goes to trash.
                imageContent.remove(image);
                if (!imageContent.hasImages()) {
                    relationship.setStatus(ContentStatus.TRASH);
                }

                Feedback feedback = feedbackHelper.getFeedback(getRequest(), getResponse(), false);
                feedback.put("error", "invalidImage");

            }

            // Runs only after a good upload (terms are read from its fields), so a failed upload
            // keeps its invalidImage feedback.
            if(valid && !termsAndConditions) {

                log.debug("Terms and conditions not accepted");
                imageContent.remove(image);
                if (!imageContent.hasImages()) {
                    relationship.setStatus(ContentStatus.TRASH);
                }

                Feedback feedback = feedbackHelper.getFeedback(getRequest(), getResponse(), false);
                feedback.put("error", "termsAndConditions");
                // Clearing valid reports the rejection to the caller, after the image has been
                // removed and the feedback set.
                valid = false;

            }
        }
        return valid;
    }

    /**
     * Title and description are copied whenever they are present, even when the extension turns
     * out not to be ImageContent and false is returned. Fields that are absent leave the current
     * values unchanged.
     */
    @Override
    protected boolean handleStandardFormExtension(Form form) {

        Content content = submissionWrapper.getContentB();
        ContentExtension extension = submissionWrapper.getContentB().getExtension();
        if (form.getFirstValue("title") != null) {
            content.setValueTextShort(form.getFirstValue("title"));
        }
        if (form.getFirstValue("description") != null) {
            content.setValueTextLong(form.getFirstValue("description"));
        }

        if ((extension != null) && (extension instanceof ImageContent)) {
            ImageContent imageContent = (ImageContent) extension;
            if (form.getFirstValue("source") != null) {
                imageContent.setSource(form.getFirstValue("source"));
            }
            if (form.getFirstValue("sourceReference") != null) {
                imageContent.setSourceReference(form.getFirstValue("sourceReference"));
            }
            if (form.getFirstValue("sourceURL") != null) {
                imageContent.setSourceURL(form.getFirstValue("sourceURL"));
            }
            if (form.getFirstValue("licensee") != null) {
                imageContent.setLicensee(form.getFirstValue("licensee"));
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean allowDelete() {
        return true;
    }

    @Override
    public void removeRepresentations() {

        log.debug("removeRepresentations");
        // Must run first, because submissionWrapper supplies the content and relationship read
        // below.
        initSubmissionWrapper();
        Content content = submissionWrapper.getContentB();
        ContentExtension extension = content.getExtension();
        Relationship relationship = submissionWrapper.getRelationship();
        ImageContent imageContent;
        Image image;

        // Deletes the image of the requested type: it leaves the collection, then its entity, then
        // its file. A failed file delete is only logged, so the record is gone even if the file
        // stays.
        if (isAllowRemove()) {
            if ((extension != null) && (extension instanceof ImageContent)) {
                imageContent = (ImageContent) extension;
                image = imageContent.getImageByType(imageType);
                if (image != null) {
                    imageContent.remove(image);
                    // the set is the inverse side, so the row goes only by removing the entity
                    imageService.remove(image);
                    if (!fileService.delete(image)) {
                        log.warn("Unable to remove Image file: " + getRequest().getResourceRef());
                    }
                }

                // Also runs when no image of the type existed, so content that already had no
                // images is trashed.
                if (!imageContent.hasImages()) {
                    relationship.setStatus(ContentStatus.TRASH);
                }

                // An error is reported only when the type was missing but other images remain. For
                // example, deleting an absent type from content with no images counts as success.
                if ((image == null) && (imageContent.hasImages())) {
                    log.error("Unable to remove Image, ImageContent or Content: " + getRequest().getResourceRef());
                    error();
                } else {
                    if (isStandardWebBrowser()) {
                        if (!imageContent.hasImages()) {
                            // With no images left, a browser is sent to the parent path, since
                            // this item no longer has an image to show.
                            success(getParentPath(true));
                        } else {
                            success();
                        }
                    } else {
                        // Clients other than browsers get the normal GET response for the
                        // resource.
                        super.handleGet();
                    }
                }

            } else {
                log.error("ImageContent ContentExtension not available: " + getRequest().getResourceRef());
                error();
            }
        } else {
            notAuthorized();
        }
    }

    /**
     * Returns the stored image of the current type, or a newly scaled one; it returns null only
     * when createImage cannot find the original.
     */
    protected Image getImage(ImageContent imageContent) {
        Image image = imageContent.getImageByType(imageType);
        if(image == null) {
            image = createImage(imageContent);
        }
        return image;
    }

    /**
     * Derives a missing size from the original: it loads the original's pixels, adds a new Image
     * to the content, scales it for imageType, picks a MIME type and persists the file. It returns
     * null, changing nothing, when the original record or its file is missing.
     */
    protected Image createImage(ImageContent imageContent) {
        Image newImage = null;
        Image originalImage = imageContent.getOriginalImage();
        if (originalImage != null) {
            PlanarImage pOriginalImage = (PlanarImage) fileService.retrieve(originalImage);
            if (pOriginalImage != null) {
                // The transaction is begun before the content's image set is changed and the file
                // persisted.
                SeamController.getInstance().beginTransaction();
                newImage = new Image(imageContent, imageType);
                imageContent.add(newImage);
                PlanarImage scaledImage = imageHelper.getScaledImage(pOriginalImage, imageType);
                newImage.setImage(scaledImage);
                // Uses the media type resolved for the image type; when that is null, the scaled
                // copy keeps the original's MIME type.
                MediaType mediaType = imageHelper.resolveMediaType(imageType, null);
                if (mediaType != null) {
                    newImage.setMimeType(mediaType.getName());
                } else {
                    newImage.setMimeType(originalImage.getMimeType());
                }
                fileService.persist(newImage);
            } else {
                log.warn("Unable to get original image for request: " + getRequest().getResourceRef());
            }
        } else {
            log.warn("Unable to get original image file for ImageContent: " + imageContent.getUid());
        }
        return newImage;
    }

    public ContentProgressListener getContentProgressListener() {
        // Reads from the "ContentProgressListeners" cache region, keyed by environment uid and
        // content uid, and returns null when nothing is cached under that pair.
        return (ContentProgressListener) CacheHelper.getInstance().get("ContentProgressListeners", environment.getUid(), contentBrowser.getContent().getUid());
    }

    public ImageType getImageType(Form form) {
        // Only the first "type" value is used, and the name is resolved within the current
        // environment.
        String imageTypeStr = form.getFirstValue("type");
        return imageService.getImageType(environment, imageTypeStr, true);
    }
}
