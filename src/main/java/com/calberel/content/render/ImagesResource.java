/*
 * Lists the images of a content item around a highlighted one, and accepts new images into the
 * collection. getRelationships fetches only the highlight's neighbours, with a configurable
 * padding, and the template values add the total count and the highlight's position. A multipart
 * upload first creates the new content and its ImageContent, then saves the file as an image of
 * the environment's original type. That image is kept in newImage, so the single-item JSON and XML
 * responses include it. createEntities skips creation once the submission wrapper reports it
 * already created.
 */
package com.calberel.content.render;

import com.calberel.content.Content;
import com.calberel.content.ContentExtension;
import com.calberel.content.Image;
import com.calberel.content.ImageContent;
import com.calberel.content.ImageException;
import com.calberel.content.ImageService;
import com.calberel.content.ImageType;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.images.ImageHelper;
import com.calberel.kiwi.Site;

import java.util.List;
import java.util.Map;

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
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A RESTful Web Service is a list of Images
 */
@Name("imagesResource")
@Scope(ScopeType.EVENT)
public class ImagesResource extends CollectionResource {

    private static final Logger log = Logger.getLogger(ImagesResource.class);

    @In(create = true)
    protected ImageService imageService;

    @In(create = true)
    protected ImageHelper imageHelper;

    @In
    protected Site site;

    /**
     * Set only by a multipart upload; when it is null, the single-item responses leave the image
     * out.
     */
    protected Image newImage;

    public ImagesResource() {
        super();
    }

    public ImagesResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public Map<String, Object> getTemplateValues() {

        Map<String, Object> values = super.getTemplateValues();
        // Counts every relationship, not just the neighbours fetched. For example, with five ids
        // and the highlight third, imageCount is 5 and selectedImageIndex is 2; indexOf gives -1
        // if the highlight's id is not among them.
        List<Long> relationshipIds = contentService.getRelationshipIds(contentBrowser.getContent(),contentBrowser.getRelationshipDefinition(),propertiesHolder);
        if(!relationshipIds.isEmpty() && highlight != null) {
            values.put("imageCount",relationshipIds.size());
            values.put("selectedImageIndex",relationshipIds.indexOf(highlight.getId()));
        }

        return values;
    }

    @Override
    public JSONObject getSingleJSONObject() throws JSONException {
        JSONObject obj = super.getSingleJSONObject();
        if (newImage != null) {
            obj.put("image", newImage.getJSONObject());
        }
        return obj;
    }

    @Override
    public Element getSingleElement(Document document) {
        Element element = super.getSingleElement(document);
        if (newImage != null) {
            element.appendChild(newImage.getElement(document));
        }
        return element;
    }

    @Override
    protected void getRelationships(Content content, RelationshipDefinition relationshipDefinition) {
        getHighlight(content, relationshipDefinition);
        // The padding is read per relationship variable name and defaults to 2 when the property
        // is unset. A missing highlight is passed to getNeighbours as -1.
        int neighbourPadding = propertiesHolder.getIntProperty(relationshipDefinition.getVarName(), "neighbourPadding", 2);
        relationships = contentService.getNeighbours(content, relationshipDefinition, highlight == null ? -1L : highlight.getId().longValue(), neighbourPadding, propertiesHolder);
        // Runs after the neighbour list is loaded, so the highlight is refreshed against it.
        updateHighlight();
    }

    @Override
    protected boolean handleMultiPartForm() {
        // The new content and its ImageContent are made here, so the upload can be attached.
        if (!createEntities()) {
            return false;
        }
        Content content = submissionWrapper.getContentB();
        ContentExtension extension = content.getExtension();
        if ((extension != null) && (extension instanceof ImageContent)) {
            ImageContent imageContent = (ImageContent) extension;

            // set up original Image
            ImageType originalImageType = imageService.getOriginalImageType(content.getEnvironment());
            if (originalImageType == null) {
                log.error("Unable to get original image type.");
                // Throws instead of returning false, so a missing original type ends the request
                // instead of reporting an unhandled form.
                throw new ImageException("Unable to get original image type.");
            }

            // Every upload here is stored as the original-type image; ImageResource derives other
            // sizes by scaling the content's original image.
            newImage = new Image(imageContent, originalImageType);
            imageContent.add(newImage);

            fileItems = imageHelper.save(newImage, originalImageType, getRequest(), propertiesHolder);

            // loop through other fieldItems and set populate Image attributes
            if (fileItems != null) {
                for (FileItem fileItem : fileItems) {
                    // Only the description is taken from the upload's fields; a title is read only
                    // from standard forms.
                    if (fileItem.isFormField() && fileItem.getFieldName().equals("description")) {
                        content.setValueTextLong(fileItem.getString());
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Made once, by the form handler or by acceptRepresentation, whichever comes first.
     */
    @Override
    protected boolean createEntities() {
        return submissionWrapper.isCreated() || super.createEntities();
    }

    @Override
    protected boolean handleStandardFormExtension(Form form) {
        // Edits need the new content to exist, so this uses the same one-time creation as the
        // multipart path.
        if (!createEntities()) {
            return false;
        }
        Content content = submissionWrapper.getContentB();
        if (form.getFirstValue("title") != null) {
            content.setValueTextShort(form.getFirstValue("title"));
        }
        if (form.getFirstValue("description") != null) {
            content.setValueTextLong(form.getFirstValue("description"));
        }
        return true;
    }
}
