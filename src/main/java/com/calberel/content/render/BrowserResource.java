/*
 * Base for resources that render browsed content. On init it loads the request's query into the
 * shared content browser and copies the view, path and properties from it, and each GET is gated
 * by a view permission. Rendering switches on the view to an empty body, a syndication feed, or
 * the parent's representation. Subclasses use the helpers for create checks, for swapping a guest
 * for a saved anonymous user, for copying nickname and location from a form, and for recording
 * feedback about newly created content.
 */
package com.calberel.content.render;

import com.calberel.content.Content;
import com.calberel.content.ContentService;
import com.calberel.content.ContentSourceService;
import com.calberel.content.DefinitionService;
import com.calberel.content.Feedback;
import com.calberel.content.FeedbackHelper;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.User;
import com.calberel.kiwi.UserType;
import com.calberel.kiwi.auth.AuthService;
import com.calberel.kiwi.auth.AuthUtils;
import com.calberel.kiwi.environment.SiteService;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedOutput;

import java.util.List;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;
import org.jboss.seam.annotations.In;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.DomRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.StringRepresentation;
import org.restlet.resource.Variant;

public abstract class BrowserResource extends RenderResource {

    private static final Logger log = Logger.getLogger(BrowserResource.class);

    @In(create = true)
    protected AuthService authService;

    @In(create = true)
    protected SiteService siteService;

    @In(create = true)
    protected DefinitionService definitionService;

    @In(create = true)
    protected ContentService contentService;

    @In(create = true)
    protected ContentSourceService contentSourceService;

    @In(create = true)
    protected FeedbackHelper feedbackHelper;

    @In(create = true)
    protected ContentBrowser contentBrowser;

    /**
     * Set in init from the browser; represent compares it against 'blank' and 'rss'.
     */
    protected String view;
    protected PropertiesHolder propertiesHolder;

    /**
     * Parsed multipart items; when null, updateUser reads the standard form instead.
     */
    protected List<FileItem> fileItems;
    /**
     * Set to true by either updateUser path whenever a nickName or location field is present, even
     * an empty one.
     */
    protected boolean userModified = false;

    // Construction

    public BrowserResource() {
        super();
    }

    public BrowserResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    // URI

    public void init(Context context, Request request, Response response) {
        // The parent's init runs first, then the browser is initialised from the query string;
        // only after that can the view and properties be read from it.
        super.init(context, request, response);
        contentBrowser.init(request, request.getResourceRef().getQueryAsForm());
        view = contentBrowser.getView();
        path = stripTrailingBlankSegments(getRequest().getResourceRef().getPath());
        propertiesHolder = contentBrowser.getPropertiesHolder();
    }

    // RESTLET

    public void handleGet() {
        log.debug("handleGet");
        // Without view permission the parent's GET handling never runs.
        if (isAllowView()) {
            super.handleGet();
        } else {
            notAuthorized();
        }
    }

    // Representation

    public Representation represent(Variant variant) throws ResourceException {
        // Any other view, including unknown names, falls through to the parent representation.
        if (view.equals("blank")) {
            return new StringRepresentation("");
        } else if (view.equals("rss")) {
            return getRSSRepresentation(variant);
        } else {
            return super.represent(variant);
        }
    }

    // RSS

    protected SyndFeed getFeed(String feedType) {
        SyndFeed feed = new SyndFeedImpl();
        if (contentBrowser.getSubject() != null) {
            // The title is the short text of the subject relationship's content B plus a fixed
            // suffix; the description repeats it, and without a subject both are empty.
            feed.setTitle(contentBrowser.getSubject().getContentB().getValueTextShort() + " : The Latest Information");
        } else {
            feed.setTitle("");
        }
        feed.setLink(path);
        feed.setDescription(feed.getTitle());
        feed.setAuthor(environment.getOwner());
        feed.setCopyright(environment.getOwner());
        feed.setFeedType(feedType);
        return feed;
    }

    public Representation getRSSRepresentation(Variant variant) {
        // Example: a missing rss parameter or an unlisted value such as 'foo' both end up as
        // rss_2.0, while a value listed in FEED_TYPES is kept.
        String feedType = getRequest().getResourceRef().getQueryAsForm().getFirstValue("rss", "rss_2.0");
        if (!FEED_TYPES.contains(feedType)) {
            feedType = "rss_2.0";
        }
        SyndFeedOutput out = new SyndFeedOutput();
        try {
            // The feed is rendered as a W3C DOM and returned as XML.
            return new DomRepresentation(MediaType.APPLICATION_XML, out.outputW3CDom(getFeed(feedType)));
        } catch (FeedException e) {
            log.error("Caught FeedException: " + e);
            // On a feed error the response becomes a 500 and no body is returned.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL);
            return null;
        }
    }

    // Authentication and authorization

    protected boolean isCreateValid() {

        RelationshipDefinition relationshipDefinition = getRelationshipDefinition();

        // if the relationship definition allows single relationship and
        // relationship already exists, return false now
        if (relationshipDefinition.isSingle()) {
            Relationship relationship = contentService.getRelationship(contentBrowser.getContent(), relationshipDefinition, getPropertiesHolder());
            return relationship == null;
        }

        // in all other cases return true
        return true;
    }

    // User

    protected void switchGuestToAnonymous() {

        // Only a guest is replaced; the new anonymous user is saved before a token is issued for
        // it, and the token goes out both as a cookie and as a header.
        if (user.isGuestUser()) {
            user = new User(environment);
            user.setType(UserType.ANONYMOUS);
            siteService.save(user);
            String authToken = authService.switchToUser(user, getRequest().getClientInfo().getAddress());
            AuthUtils.addAuthCookie(getResponse(), authToken);
            AuthUtils.addAuthHeader(getResponse(), authToken);
        }
    }

    protected void updateUser() {
        // Only anonymous users take profile fields; guests and other user types are left
        // unchanged.
        if (user.isAnonymousUser()) {
            if (fileItems == null) {
                // pick up data from forms
                updateUser(getForm());
            } else {
                // pick up data from multi part form
                for (FileItem fileItem : fileItems) {
                    // Only plain form fields count; uploaded files are skipped even if their field
                    // name matches.
                    if (fileItem.isFormField()) {
                        if (fileItem.getFieldName().equals("nickName")) {
                            user.setNickName(fileItem.getString());
                            userModified = true;
                        }
                        if (fileItem.getFieldName().equals("location")) {
                            user.setLocation(fileItem.getString());
                            userModified = true;
                        }
                    }
                }
            }
        }
    }

    protected void updateUser(Form form) {
        if (form.getFirstValue("nickName") != null) {
            user.setNickName(form.getFirstValue("nickName"));
            userModified = true;
        }
        if (form.getFirstValue("location") != null) {
            user.setLocation(form.getFirstValue("location"));
            userModified = true;
        }
    }

    // Feedback

    protected void updateFeedback(Content content, Relationship relationship) {
        // Does nothing unless both a content and a relationship are given.
        if ((content != null) && (relationship != null)) {
            Feedback feedback = feedbackHelper.getNewFeedback(getRequest(), getResponse());
            feedback.put("newContent", "true");
            feedback.put("newContentUid", content.getUid());
            feedback.put("newRelationshipUid", relationship.getUid());
            feedback.put("newRelationshipStatus", relationship.getStatus().toString());
            // newVarName comes from the relationship's own definition, while newParentVarName
            // comes from the browser's current definition and the parent uid from the browsed
            // content.
            feedback.put("newVarName", relationship.getDefinition().getVarName());
            feedback.put("newParentContentUid", contentBrowser.getContent().getUid());
            feedback.put("newParentVarName", getRelationshipDefinition().getVarName());
        }
    }

    // Helper methods

    protected RelationshipDefinition getRelationshipDefinition() {
        return contentBrowser.getRelationshipDefinition();
    }

    /**
     * Returns the holder captured in init, not a fresh read from the browser.
     */
    protected PropertiesHolder getPropertiesHolder() {
        return propertiesHolder;
    }
}
