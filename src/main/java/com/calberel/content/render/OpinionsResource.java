/*
 * Accepts opinion scores posted against a relationship and refuses GET, PUT and DELETE. init
 * resolves the content and relationship from the request URL, and isValid rejects the request when
 * no content resolves. acceptRepresentation refuses relationship definitions whose opinion type is
 * NONE or FIXED. It then switches guests to anonymous, checks permission and parses the "opinion"
 * field into a score. The opinion service builds the opinion and the content rules are applied.
 * Activity is tracked and the score recorded only if the opinion is still valid, and
 * updateFeedback then adds the new opinion's ids to fresh feedback.
 */
package com.calberel.content.render;

import com.calberel.content.AddressTrackerService;
import com.calberel.content.ContentRuleService;
import com.calberel.content.Feedback;
import com.calberel.content.Opinion;
import com.calberel.content.OpinionService;
import com.calberel.content.OpinionType;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinitionSide;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.Representation;

/**
 * A RESTful Web Service that accepts Opinions.
 */
@Name("opinionsResource")
@Scope(ScopeType.EVENT)
public class OpinionsResource extends BrowserResource {

    private static final Logger log = Logger.getLogger(OpinionsResource.class);

    @In(create = true)
    protected OpinionService opinionService;

    @In(create = true)
    protected ContentRuleService contentRuleService;

    @In(create = true)
    protected AddressTrackerService addressTrackerService;

    /**
     * Set by acceptRepresentation once a score parses; updateFeedback reads it afterwards.
     */
    protected Opinion opinion;

    public OpinionsResource() {
        super();
    }

    public OpinionsResource(Context context, Request request, Response response) {
        super(context, request, response);
    }

    @Override
    public void init(Context context, Request request, Response response) {
        super.init(context, request, response);
        setPage(request);
        // Content is resolved from the URL path, so a POST must name it in the URL. isValid
        // rejects the request when nothing resolves.
        this.contentBrowser.init(request, request.getResourceRef().getQueryAsForm());
    }

    @Override
    public boolean isValid() {
        return super.isValid() && this.contentBrowser.getContent() != null;
    }

    public String getTemplatePath() {
        return "";
    }

    public boolean allowGet() {
        return false;
    }

    public boolean allowPost() {
        return true;
    }

    public void acceptRepresentation(Representation entity) {
        log.debug("acceptRepresentation");

        Form form = getForm();
        Relationship relationship = this.contentBrowser.getRelationship();
        // The opinion type comes from side A's definition side of the relationship the browser
        // resolved.
        RelationshipDefinitionSide rds = relationship.getSideA().getDefinitionSide();

        if (rds.getOpinionType().equals(OpinionType.NONE) || rds.getOpinionType().equals(OpinionType.FIXED)) {

            badRequest();

        } else {

            // Runs before the permission check, so isAllowOpinion judges the anonymous user
            // instead of the guest.
            switchGuestToAnonymous();

            if (isAllowOpinion()) {

                // parseOpinion yields null for a value the relationship definition cannot turn
                // into a score, and that becomes a bad request.
                Integer score = this.contentBrowser.getRelationship().getDefinition().parseOpinion(form.getFirstValue("opinion"));
                if (score != null) {
                    // The client's address is passed in together with the user and score.
                    this.opinion = opinionService.getOpinion(this.contentBrowser.getRelationship(), user, score, getRequest().getClientInfo().getAddress());
                    // The policy runs before the validity check, so a rule can turn the opinion
                    // invalid and stop it from being tracked or scored.
                    contentRuleService.applyOpinionPolicy(relationship, opinion);
                    if (this.opinion.isValid()) {
                        addressTrackerService.addActivity(this.opinion);
                        opinionService.score(this.opinion);
                        updateFeedback();
                        success();
                    } else {
                        badRequest();
                    }
                } else {
                    badRequest();
                }

            } else {
                notAuthorized();
            }

        }
    }

    /**
     * Puts four entries into new feedback: the string "true" under newOpinion, plus the uids of
     * the opinion, the relationship and the relationship's content B. Nothing happens when there
     * is no opinion.
     */
    protected void updateFeedback() {
        Feedback feedback;
        if (this.opinion != null) {
            feedback = feedbackHelper.getNewFeedback(getRequest(), getResponse());
            feedback.put("newOpinion", "true");
            feedback.put("newOpinionUid", this.opinion.getUid());
            feedback.put("relationshipUid", this.contentBrowser.getRelationship().getUid());
            feedback.put("contentUid", this.contentBrowser.getRelationship().getContentB().getUid());
        }
    }

    public boolean allowPut() {
        return false;
    }

    public boolean allowDelete() {
        return false;
    }
}
