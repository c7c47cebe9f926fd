/*
 * Runs the content rules from the injected rule base against new content, opinions and reports.
 * Each of the three policy methods follows the same order: hand services to the session as
 * globals, insert the facts, fire only the rules whose names start with that policy's prefix, then
 * dispose the session. The session lives in a field so that every getRuleSession call inside one
 * policy call reaches the same working memory.
 */
package com.calberel.content;

import com.calberel.content.filter.ContentIPAddressFilter;
import com.calberel.content.filter.ContentMarkupFilter;
import com.calberel.content.filter.ContentSpamFilter;
import com.calberel.content.filter.ContentUserFilter;
import com.calberel.content.filter.ContentWordFilter;
import com.calberel.content.index.ContentIndexService;

import org.drools.RuleBase;
import org.drools.StatefulSession;
import org.drools.base.RuleNameStartsWithAgendaFilter;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * The rule session is created lazily and disposed at the end of each policy call, so the next call
 * gets a new one.
 */
@Name("contentRuleService")
@Scope(ScopeType.EVENT)
public class ContentRuleService {

    @In(create = true)
    private RuleBase contentRuleBase;

    @In(create = true)
    private ContentSpamFilter contentSpamFilter;

    @In(create = true)
    private ContentWordFilter contentWordFilter;

    @In(create = true)
    private ContentIPAddressFilter contentIPAddressFilter;

    @In(create = true)
    private ContentMarkupFilter contentMarkupFilter;

    @In(create = true)
    private ContentUserFilter contentUserFilter;

    @In(create = true)
    private AddressTrackerService addressTrackerService;

    @In(create = true)
    private ContentIndexService contentIndexService;

    /**
     * Null between policy calls; set on first use and cleared in each finally block.
     */
    private StatefulSession contentRulesSession;

    /**
     * Applies the content policy rules.
     * Careful: the rules might set properties in the inserted objects.
     *
     * @param relationship the relationship that holds the content to check.
     */
    public void applyNewContentPolicy(Relationship relationship) {

        try {
            // Globals must be set before firing, because the rules reach the filters only through
            // these names.
            getRuleSession().setGlobal("contentSpamFilter", contentSpamFilter);
            getRuleSession().setGlobal("contentWordFilter", contentWordFilter);
            getRuleSession().setGlobal("contentIPAddressFilter", contentIPAddressFilter);
            getRuleSession().setGlobal("contentMarkupFilter", contentMarkupFilter);
            getRuleSession().setGlobal("contentUserFilter", contentUserFilter);
            // Puts the "start" agenda group in focus, so its rules run before other groups; the
            // opinion and report policies set no focus.
            getRuleSession().setFocus("start");
            // The content, the relationship and its creator each become separate facts, so rules
            // can match on any of them.
            getRuleSession().insert(relationship.getContentB());
            getRuleSession().insert(relationship);
            getRuleSession().insert(relationship.getCreatedBy());
            // The true flag accepts matching names, so only activations of rules named
            // "contentPolicy..." fire and all others are skipped.
            getRuleSession().fireAllRules(new RuleNameStartsWithAgendaFilter("contentPolicy", true));
        } finally {
            // The finally block runs even when a rule throws, so a failed call still leaves no
            // session behind for the next one.
            getRuleSession().dispose();
            // Clearing the field makes the next getRuleSession build a new session instead of
            // returning this disposed one.
            contentRulesSession = null;
        }
	}

    public void applyOpinionPolicy(Relationship relationship, Opinion opinion) {

        try {
            // Only the address tracker is exposed here, which lets opinion rules count activity
            // per remote address.
            getRuleSession().setGlobal("addressTrackerService", addressTrackerService);
            getRuleSession().insert(relationship);
            getRuleSession().insert(opinion);
            getRuleSession().fireAllRules(new RuleNameStartsWithAgendaFilter("opinionPolicy", true));
        } finally {
            getRuleSession().dispose();
            contentRulesSession = null;
        }
	}

    public void applyReportedContentPolicy(Report report) {
        try {
            // No globals are set, so reported-content rules work only with the report and its
            // relationship as facts.
            getRuleSession().insert(report);
            getRuleSession().insert(report.getRelationship());
            getRuleSession().fireAllRules(new RuleNameStartsWithAgendaFilter("reportedContentPolicy", true));
        } finally {
            getRuleSession().dispose();
            contentRulesSession = null;
        }
    }

    /**
     * Returns the same session on every call until it is disposed.
     */
    private StatefulSession getRuleSession() {

        if (contentRulesSession == null) {
            // Each new session starts with empty working memory and no globals.
            contentRulesSession = contentRuleBase.newStatefulSession();
        }
        return contentRulesSession;
    }
}
