/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.resource;

import java.util.ArrayList;
import java.util.List;

import org.restlet.Context;
import org.restlet.data.MediaType;
import org.restlet.data.Preference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * Something a URI names, handling one call. A {@link org.restlet.Finder} creates it, calls
 * {@link #init}, asks {@link #isAvailable()} and then dispatches by method when the matching allowX()
 * is true: GET to {@link #handleGet()} (content negotiation over {@link #getVariants()}, then
 * {@link #represent(Variant)}), POST to {@link #handlePost()} → post → acceptRepresentation, PUT to
 * {@link #handlePut()} → put → storeRepresentation, DELETE to {@link #handleDelete()} → delete →
 * removeRepresentations. The write methods answer 405 unless overridden.
 */
public class Resource {

    private Request request;
    private Response response;
    private final List<Variant> variants = new ArrayList<Variant>();

    public Resource() {
    }

    /**
     * Sets the request and response (without calling {@link #init}).
     */
    public Resource(Context context, Request request, Response response) {
        this.request = request;
        this.response = response;
    }

    public void init(Context context, Request request, Response response) {
        this.request = request;
        this.response = response;
    }

    public Request getRequest() {
        return request;
    }

    public Response getResponse() {
        return response;
    }

    /**
     * The variants GET can represent, a modifiable list, empty at first.
     */
    public List<Variant> getVariants() {
        return variants;
    }

    /**
     * Whether the resource exists for this call; the finder answers 404 otherwise.
     */
    public boolean isAvailable() {
        return true;
    }

    public boolean allowGet() {
        return true;
    }

    public boolean allowPost() {
        return false;
    }

    public boolean allowPut() {
        return false;
    }

    public boolean allowDelete() {
        return false;
    }

    /**
     * The representation of the variant, or null when there is none.
     */
    public Representation represent(Variant variant) throws ResourceException {
        return null;
    }

    /**
     * The variant the client accepts with the highest quality; on equal quality, or when the client
     * states no preference or accepts none of them, the earlier variant. Null when there are no
     * variants.
     */
    public Variant getPreferredVariant() {
        List<Variant> candidates = getVariants();
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        Variant best = candidates.get(0);
        float bestQuality = 0F;
        for (Variant variant : candidates) {
            float quality = getQuality(variant.getMediaType());
            if (quality > bestQuality) {
                best = variant;
                bestQuality = quality;
            }
        }
        return best;
    }

    /**
     * The quality the client gives the media type: that of the most specific accepted range that
     * includes it (exact type over "type/*" over "*&#47;*"), 0 when none does.
     */
    private float getQuality(MediaType mediaType) {
        float quality = 0F;
        int bestSpecificity = -1;
        for (Preference<MediaType> preference : getRequest().getClientInfo().getAcceptedMediaTypes()) {
            MediaType range = preference.getMetadata();
            if (range != null && range.includes(mediaType)) {
                int specificity = range.getName().equals("*/*") ? 0 : range.getSubType().equals("*") ? 1 : 2;
                if (specificity > bestSpecificity) {
                    bestSpecificity = specificity;
                    quality = preference.getQuality();
                }
            }
        }
        return quality;
    }

    /**
     * Represents the preferred variant as the response entity. Without variants the answer is 404.
     * A ResourceException sets its status. A null representation turns a success status (other than
     * 204) into 404 and keeps any other status.
     */
    public void handleGet() {
        Variant variant = getPreferredVariant();
        if (variant == null) {
            getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
        Representation representation = null;
        try {
            representation = represent(variant);
        } catch (ResourceException e) {
            getResponse().setStatus(e.getStatus());
        }
        if (representation != null) {
            getResponse().setEntity(representation);
        } else {
            Status status = getResponse().getStatus();
            if (status == null || (status.isSuccess() && !Status.SUCCESS_NO_CONTENT.equals(status))) {
                getResponse().setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            }
        }
    }

    public void handlePost() {
        post(getRequest().getEntity());
    }

    public void handlePut() {
        put(getRequest().getEntity());
    }

    public void handleDelete() {
        delete();
    }

    /**
     * @deprecated override {@link #acceptRepresentation(Representation)}
     */
    @Deprecated
    public void post(Representation entity) {
        try {
            acceptRepresentation(entity);
        } catch (ResourceException e) {
            getResponse().setStatus(e.getStatus());
        }
    }

    /**
     * @deprecated override {@link #storeRepresentation(Representation)}
     */
    @Deprecated
    public void put(Representation entity) {
        try {
            storeRepresentation(entity);
        } catch (ResourceException e) {
            getResponse().setStatus(e.getStatus());
        }
    }

    /**
     * @deprecated override {@link #removeRepresentations()}
     */
    @Deprecated
    public void delete() {
        try {
            removeRepresentations();
        } catch (ResourceException e) {
            getResponse().setStatus(e.getStatus());
        }
    }

    public void acceptRepresentation(Representation entity) throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    public void storeRepresentation(Representation entity) throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }

    public void removeRepresentations() throws ResourceException {
        throw new ResourceException(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
    }
}
