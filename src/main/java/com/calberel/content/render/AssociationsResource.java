/*
 * Handles a standard form post that adds a relationship from the browsed content to a subject. The
 * subject is either an existing content named by its uid or a new content built from a suggested
 * name, category and summary. Parameters are checked first, then the subject is found or created,
 * then a relationship kind is resolved when the definition has kinds. Finally the submission
 * wrapper records content B and creates the relationship. A failed check logs and returns false,
 * but a new subject is already created before kind resolution can fail.
 */
package com.calberel.content.render;

import com.calberel.content.Content;
import com.calberel.content.ContentHelper;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipKind;
import com.calberel.content.SubmissionHelper;
import com.calberel.kiwi.Environment;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;

@Name("associationsResource")
@Scope(ScopeType.EVENT)
public class AssociationsResource extends CollectionResource {

    private static final Logger log = Logger.getLogger(AssociationsResource.class);

    /**
     * Form field names read by handleStandardForm; the kind comes from
     * SUGGESTED_RELATIONSHIP_KIND_NEW for a new subject and from SUGGESTED_RELATIONSHIP_KIND for
     * an existing one.
     */
    private static final String SUGGESTED_NAME = "suggestedName";
    private static final String SUGGESTED_SUMMARY = "suggestedSummary";
    private static final String SUGGESTED_RELATIONSHIP_KIND_CATEGORY = "suggestedRelationshipKindCategory";
    private static final String SUGGESTED_RELATIONSHIP_KIND = "suggestedRelationshipKind";
    private static final String SUGGESTED_RELATIONSHIP_KIND_NEW = "suggestedRelationshipKindNew";
    private static final String SUGGESTED_CONTENT_UID = "suggestedContentUid";

    /**
     * Seam injects these components and creates them if none exist in scope.
     */
    @In(create = true)
    protected ContentHelper contentHelper;

    @In(create = true)
    protected SubmissionHelper submissionHelper;

    @In(create = true)
    protected Environment environment;

    /**
     * Starts true and is cleared only when the form names an existing subject by uid; it then
     * selects both the kind field to read and the branch that finds or creates the subject.
     */
    private boolean createSuggestedSubject = true;

    // Construction

    public AssociationsResource() {
        super();
    }

    public AssociationsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    protected boolean createEntities() {
        return true;
    }

    protected void notifyModified() {
        // do nothing
    }

    /**
     * Multipart posts are reported as not handled, so only standard forms create associations
     * here.
     */
    protected boolean handleMultiPartForm() {
        return false;
    }

    protected boolean handleStandardForm() {

        Form form = getForm();
        RelationshipDefinition relationshipDefinition = submissionWrapper.getRelationshipDefinition();
        // A kind, and with it a category, is needed only when the definition declares relationship
        // kinds; otherwise both may be blank.
        boolean relationshipKindRequired = relationshipDefinition.hasRelationshipKinds();

        // we are looking for these parameters
        String name = form.getFirstValue(SUGGESTED_NAME);
        String category = form.getFirstValue(SUGGESTED_RELATIONSHIP_KIND_CATEGORY);
        String summary = form.getFirstValue(SUGGESTED_SUMMARY);
        String contentUid = form.getFirstValue(SUGGESTED_CONTENT_UID);

        // verify parameters
        if (StringUtils.isBlank(contentUid)) {
            // we are expecting to receive all parameters for a new subject
            // name and category are required
            if (StringUtils.isBlank(name)) {
                // Without a uid a new subject must be built, so a blank name is always rejected, a
                // blank category only when kinds apply, and a blank summary is allowed.
                log.warn("handleStandardForm() Missing mandatory parameter value '" + SUGGESTED_NAME + "'");
                return false;
            } else if (relationshipKindRequired && StringUtils.isBlank(category)) {
                log.warn("handleStandardForm() Missing mandatory parameter value '" + SUGGESTED_RELATIONSHIP_KIND_CATEGORY + "'");
                return false;
            }
        } else {
            // an existing subject is referenced by its uid
            createSuggestedSubject = false;
        }

        // actual relationship kind depends on if new or existing subject
        String relationshipKindStr = createSuggestedSubject ? form.getFirstValue(SUGGESTED_RELATIONSHIP_KIND_NEW) : form.getFirstValue(SUGGESTED_RELATIONSHIP_KIND);

        // verify that relationship kind is available
        if (relationshipKindRequired && StringUtils.isBlank(relationshipKindStr)) {
            // Blank kind text fails here only when kinds apply; a definition without kinds
            // continues with a null kind string.
            log.warn("handleStandardForm() Missing mandatory parameter value '" + SUGGESTED_RELATIONSHIP_KIND + "'");
            return false;
        }

        Content subject;

        if (createSuggestedSubject) {
            // make sure that the suggested name & category is not already related
            Relationship existingRelationship = getExistingRelationship(name, category);
            // Example: an existing relationship to content titled 'paris' in category 'City'
            // blocks a suggestion of 'Paris' with 'city', since both values are compared ignoring
            // case.
            if (existingRelationship != null) {
                log.debug("Existing subject relationship detected for: " + name);
                return false;
            }

            // create new content & relationship
            log.debug("Create new subject relationship for: " + name);
            // The helper receives the wrapper, and the new subject is then read back from the
            // wrapper's content B.
            submissionHelper.createOtherSubject(submissionWrapper, name, category, summary);

            // pick out our new content from the submission helper wrapper
            subject = submissionWrapper.getContentB();
        } else {
            // simply find the Content for this relationship
            subject = contentService.getContentByUID(contentUid);
            // An unknown uid ends the post before the wrapper is touched.
            if (subject == null) {
                log.warn("handleStandardForm() Unable to find content: " + contentUid);
                return false;
            }

            // category is only needed when relationship kinds apply
            if (relationshipKindRequired) {
                // For an existing subject the category is taken from the content itself, replacing
                // any category sent in the form.
                category = contentHelper.getCategory(subject, propertiesHolder);
            }
        }

        if (relationshipKindRequired) {
            // Either path can still leave the category blank here, for example an existing subject
            // with no category, and that stops kind resolution.
            if (StringUtils.isBlank(category)) {
                log.warn("handleStandardForm() Must have category");
                return false;
            }

            // find relationship kind
            RelationshipKind relationshipKind = contentHelper.resolveRelationshipKind(relationshipDefinition, contentBrowser.getPropertiesHolder(), contentBrowser.getContent(), category, relationshipKindStr);
            if (relationshipKind == null) {
                log.warn("handleStandardForm() Unable to resolve relationship kind '" + relationshipKindStr + "'");
                return false;
            }

            // set relationship kind
            submissionWrapper.setRelationshipKind(relationshipKind);
        }

        // set content B on our submission helper wrapper
        submissionWrapper.setContentB(subject);
        // Runs only after content B and, when kinds apply, the kind have been set on the wrapper.
        submissionWrapper.createRelationship();
        submissionWrapper.setCreated(true);
        return true;
    }

    /**
     * Scans the browsed content's publishable and stub relationships of the current definition and
     * returns the first whose side B content matches the name and category ignoring case, or null;
     * a null category matches only content whose category is also null.
     */
    private Relationship getExistingRelationship(String name, String category) {
        List<Relationship> existingRelationships = contentService.getPublishableAndStubRelationships(contentBrowser.getContent(), contentBrowser.getRelationshipDefinition());
        for (Relationship relationship : existingRelationships) {
            Content content = relationship.getSideB().getContent();
            if (content.getValueTextShort().equalsIgnoreCase(name) && StringUtils.equalsIgnoreCase(category, contentHelper.getCategory(content, propertiesHolder))) {
                return relationship;
            }
        }
        return null;
    }
}
