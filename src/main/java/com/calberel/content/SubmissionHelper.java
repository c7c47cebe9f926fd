/*
 * Drives one content submission held in a SubmissionWrapper through its stages: init sets status
 * and source, createEntities builds and fills content B and its relationship, saveEntities
 * persists them, and notifyModified and the rule methods act afterwards. Flags on the wrapper gate
 * the stages: saving needs created, indexing and rules need saved, and each completed stage is
 * skipped when called again. createOtherSubject runs the same steps on a nested wrapper and merges
 * its results into the outer one. The class keeps no per-submission state of its own; everything
 * lives in the wrapper passed in.
 */
package com.calberel.content;

import com.calberel.content.index.ContentIndexService;
import com.calberel.content.util.SubmissionWrapper;
import com.calberel.kiwi.auth.AuthService;
import com.calberel.utils.Norm;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Application scope means one shared instance serves every caller, which works because its fields
 * hold only the logger and injected services.
 */
@Name("submissionHelper")
@Scope(ScopeType.APPLICATION)
public class SubmissionHelper {

    private static final Logger log = Logger.getLogger(SubmissionHelper.class);

    @In(create = true)
    private EntityManager entityManager;

    @In(create = true)
    private AuthService authService;

    @In(create = true)
    private DefinitionService definitionService;

    @In(create = true)
    private ContentService contentService;

    @In(create = true)
    private ContentSourceService contentSourceService;

    @In(create = true)
    private ContentIndexService contentIndexService;

    @In(create = true)
    private ContentRuleService contentRuleService;

    public SubmissionHelper() {
        log.debug("SubmissionHelper()");
    }

    /**
     * Sets the fixed PUBLISH status and the content source found from the user's group names,
     * which getGroupNames caches on the wrapper.
     */
    public void init(SubmissionWrapper submissionWrapper) {
        submissionWrapper.setContentStatus(getContentStatus());
        submissionWrapper.setContentSource(getContentSource(submissionWrapper));
    }

    public void createOtherSubject(SubmissionWrapper submissionWrapper, String value, String category, String summary) {
        ContentDefinition rootDefinition = definitionService.getRootContentDefinition(submissionWrapper.getEnvironment());
        Content rootContent = contentService.getRootContent(rootDefinition);
        RelationshipDefinition relationshipDefinition = submissionWrapper.getRelationshipDefinition();
        // Takes the root definition's relationship definition whose side B is this submission's
        // side-B content definition, so the new subject hangs off the root content.
        RelationshipDefinition subjectRelationshipDefinition = rootDefinition.getBRelationshipDefinition(relationshipDefinition.getSideB().getContentDefinition());
        SubmissionWrapper subjectSubmissionWrapper = new SubmissionWrapper();
        subjectSubmissionWrapper.initForCreate(
                submissionWrapper.getUser(),
                subjectRelationshipDefinition,
                rootContent,
                submissionWrapper.getRemoteAddress(),
                submissionWrapper.getUserAgent(),
                submissionWrapper.getReferer(),
                submissionWrapper.getUrl());
        // The nested wrapper gets status and source the same way, then its three parameters feed
        // populateContent.
        init(subjectSubmissionWrapper);
        subjectSubmissionWrapper.addParameter("value", value);
        subjectSubmissionWrapper.addParameter("category", category);
        subjectSubmissionWrapper.addParameter("summary", summary);
        createEntities(subjectSubmissionWrapper);
        // Points the outer submission at the new subject and adds its relationship and entities,
        // so saving the outer wrapper persists them as well.
        submissionWrapper.setContentB(subjectSubmissionWrapper.getContentB());
        submissionWrapper.addEntity(subjectSubmissionWrapper.getRelationship());
        submissionWrapper.addEntities(subjectSubmissionWrapper.getEntities());
    }

    public void updateEntities(SubmissionWrapper submissionWrapper) {
        // Loads the extension only for extension definitions whose content B has none yet.
        if (submissionWrapper.getContentDefinition().isExtension()) {
            if (submissionWrapper.getContentB().getExtension() == null) {
                contentService.updateWithContentExtension(submissionWrapper.getContentB());
            }
        }
    }

    /**
     * Returns true only for the call that completes creation; an already created wrapper returns
     * false without work, and a failed population leaves created false, so a later call runs all
     * three steps again.
     */
    public boolean createEntities(SubmissionWrapper submissionWrapper) {
        boolean result = false;
        if (!submissionWrapper.isCreated()) {
            createContentAndRelationship(submissionWrapper);
            createContentExtension(submissionWrapper);
            if (populateContent(submissionWrapper)) {
                submissionWrapper.setCreated(true);
                result = true;
            }
        }
        return result;
    }

    protected void createContentAndRelationship(SubmissionWrapper submissionWrapper) {
        submissionWrapper.createContentAndRelationship();
    }

    protected boolean populateContent(SubmissionWrapper submissionWrapper) {
        Map<String, Object> parameters = submissionWrapper.getParameters();
        // populate content value
        if (parameters.containsKey("value")) {
            submissionWrapper.getContentB().setValue(parameters.get("value"));
        } else {
            if (parameters.containsKey("valueTextShort")) {
                submissionWrapper.getContentB().setValue(parameters.get("valueTextShort"));
            }
            if (parameters.containsKey("valueTextLong")) {
                submissionWrapper.getContentB().setValue(parameters.get("valueTextLong"));
            }
        }
        // if required, tie path into Relationship
        if (submissionWrapper.getRelationshipDefinition().isPathRequired()) {
            // An explicit path wins, else a normalised form of value; with neither, population
            // fails and the wrapper stays uncreated.
            if (parameters.containsKey("path")) {
                submissionWrapper.getRelationship().setPath(parameters.get("path").toString());
            } else if (parameters.containsKey("value")) {
                submissionWrapper.getRelationship().setPath(Norm.alnum(parameters.get("value").toString(), true, false, false));
            } else {
                return false;
            }
        }
        // allow scripts to populate content
        ContentScript script = definitionService.getScript(submissionWrapper.getContentDefinition());
        // The script runs after value and path are set, and its result decides success.
        if (script != null) {
            return script.populateContent(submissionWrapper);
        }
        return true;
    }

    protected void createContentExtension(SubmissionWrapper submissionWrapper) {
        submissionWrapper.createContentExtension();
    }

    public void saveEntities(SubmissionWrapper submissionWrapper) {
        // Content B is saved before the main relationship and then the extra entities; setting
        // saved afterwards makes a second call do nothing.
        if (submissionWrapper.isCreated() && !submissionWrapper.isSaved()) {
            contentService.save(submissionWrapper.getContentB());
            contentService.save(submissionWrapper.getRelationship());
            for (Object o : submissionWrapper.getEntities()) {
                if (o instanceof Content) {
                    contentService.save((Content) o);
                } else if (o instanceof Relationship) {
                    contentService.save((Relationship) o);
                } else {
                    // Entities other than Content and Relationship bypass contentService and are
                    // persisted directly.
                    entityManager.persist(o);
                }
            }
            submissionWrapper.setSaved(true);
        }
    }

    public void notifyModified(SubmissionWrapper submissionWrapper) {
        if (submissionWrapper.isSaved()) {
            // The index is told about the relationship's side B only once the submission has been
            // saved.
            contentIndexService.notifyModified(submissionWrapper.getRelationship().getSideB());
        }
    }

    public void applyCreateRules(SubmissionWrapper submissionWrapper) {
        if (submissionWrapper.isSaved()) {
            // New-content policy runs on the main relationship and on every relationship the
            // wrapper returns from getRelationships.
            contentRuleService.applyNewContentPolicy(submissionWrapper.getRelationship());
            for (Relationship r: submissionWrapper.getRelationships()) {
                contentRuleService.applyNewContentPolicy(r);
            }
        }
    }

    public void applyUpdateRules(SubmissionWrapper submissionWrapper) {
        if (submissionWrapper.isSaved()) {
            // Updates apply policy to the main relationship only.
            contentRuleService.applyNewContentPolicy(submissionWrapper.getRelationship());
        }

    }

    private ContentStatus getContentStatus() {
        // fixed status for all submissions
        return ContentStatus.PUBLISH;
    }

    private ContentSource getContentSource(SubmissionWrapper submissionWrapper) {
        return contentSourceService.getContentSourceByGroupNames(submissionWrapper.getEnvironment(), getGroupNames(submissionWrapper));
    }

    public List<String> getGroupNames(SubmissionWrapper submissionWrapper) {
        // Group names are fetched from authService only when the wrapper has none, then stored on
        // it so later calls reuse them.
        if (!submissionWrapper.hasGroupNames()) {
            submissionWrapper.setGroupNames(authService.getGroupNames(submissionWrapper.getUser()));
        }
        return submissionWrapper.getGroupNames();
    }
}
