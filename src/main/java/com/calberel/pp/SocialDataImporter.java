/*
 * Generates random comments and opinion scores for existing content, giving an environment sample
 * social data. doImport first runs init, which loads the comment definition and a content source
 * by name and stops if either is missing. In list mode it then runs one pass per definition name,
 * in order. Each pass comments on and scores the B-side content of matching relationships. The
 * Person pass fills ignoreList and okList, which later passes read to skip content, while
 * dummyUsers caches the random authors across passes. Every pass ends with the opinion calculation
 * and a flush.
 */
package com.calberel.pp;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentService;
import com.calberel.content.ContentSource;
import com.calberel.content.ContentSourceService;
import com.calberel.content.ContentStatus;
import com.calberel.content.DefinitionService;
import com.calberel.content.OpinionService;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipType;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.KiwiBeans;
import com.calberel.kiwi.User;

import de.svenjacobs.loremipsum.LoremIpsum;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;

@Name("socialDataImporter")
@Scope(ScopeType.EVENT)
public class SocialDataImporter {

    private static final Logger log = Logger.getLogger(SocialDataImporter.class);

    @In (create=true)
    private EntityManager entityManager;

    @In(create = true)
    private ContentService contentService;

    @In(create = true)
    private ContentSourceService contentSourceService;


    @In(create=true)
    private DefinitionService definitionService;


    @In(create = true)
    private OpinionService opinionService;

    private Environment environment;
    private ContentDefinition commentDefinition;
    private ContentSource contentSource;
    private Random randomiser = new Random();
    private LoremIpsum loremIpsum = new LoremIpsum();

    private List<String> definitionList = new ArrayList<String>();
    /**
     * Keyed by slot 0 to 4. Slot 0 holds the guest user after a successful init; the others are
     * filled on demand by getRandomUser.
     */
    private Map<Integer,User> dummyUsers = new HashMap<Integer,User>();
    /**
     * When false, doImport makes one pass with no definition name. That pass creates nothing and
     * only runs the opinion calculation.
     */
    boolean definitionListMode = true;

    /**
     * Holds content left out by the Person sampling; later passes skip relationships whose side A
     * content is in it. okList records content already sampled in, so a later losing draw for the
     * same person does not add it here.
     */
    private Set<Content> ignoreList;
    private Set<Content> okList;

    /**
     * Resets both sets, then returns false if the comment definition or content source cannot be
     * found; in that case dummyUsers and definitionList are left untouched. On success the guest
     * user sits in slot 0, so getRandomUser returns the guest whenever it draws 0.
     */
    private boolean init(String env) {
        ignoreList = new HashSet<Content>();
        okList = new HashSet<Content>();
        environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(env);
        User guestUser = KiwiBeans.getSiteService().getUserByUsername(environment,  "guest");
        Contexts.getEventContext().set("environment", environment);
        commentDefinition = definitionService.getContentDefinitionByName(environment, "Comment");
        contentSource = contentSourceService.getContentSourceByName(environment, "Virgin Media");
        if ((commentDefinition != null) && (contentSource != null)) {
            dummyUsers.put(0, guestUser);
            // Order matters: Person comes first, so its sampling is in place before the Trivium
            // and Sighting passes.
            definitionList.add("Person");
            definitionList.add("Trivium");
            definitionList.add("Sighting");
            return true;
        } else {
            log.error("Initialisation failed! Unable to get comment content definition and JM content source");
            return false;
        }
    }

    public List<String> getDefinitionList() {
        return definitionList;
    }


    public void doImport(String env) {
        if (init(env)) {
            if (definitionListMode)
                for (String name : definitionList)
                  importRandomSocialData(name);
             else
              importRandomSocialData(null);
        }
    }

    private void importRandomSocialData(String contentDefintionName) {
        Set<ContentStatus> contentStatuses = ContentStatus.getContentStates("INHERIT, PUBLISH, PUBLISH_ALLOW");
        if (contentDefintionName != null) {
            for (Relationship r : contentService.getRelationshipsByDefinitionName(environment, contentDefintionName, contentStatuses)) {
                if ("Person".equalsIgnoreCase(contentDefintionName)) {

                    // only a random sample of people get social data; the rest are skipped in later passes too
                    if (!(randomiser.nextInt(10) % 8 == 0)) {
                     // nextInt(10) gives 0 to 9, and only 0 and 8 leave no remainder mod 8, so
                     // about two people in ten are kept.
                     if (!okList.contains(r.getContentB()))
                            ignoreList.add(r.getContentB());
                        continue;
                    }
                    else
                    okList.add(r.getContentB());

                }
                if(ignoreList.contains(r.getSideA().getContent())) continue;
                Content content = r.getContentB();
                log.info("Creating Social Data for: " + content.getValue());
                // Only content whose definition has a B-side relationship definition to the
                // comment definition can be commented on; other content is logged and skipped.
                RelationshipDefinition contentToCommentRD =  content.getDefinition().getBRelationshipDefinition(commentDefinition);
                if (contentToCommentRD == null) {
                    log.info("No comments definition for content: " + content.getValue());
                    continue;
                }
                // Draws 0 to 9 and raises 0 to 1, giving 1 to 9 comments, with 1 twice as likely
                // as any other count. The paragraph count of each comment follows the same rule.
                int commentsToCreate = Math.max(randomiser.nextInt(10),1);
                log.info("Creating and scoring " + commentsToCreate + " comments for: " + content.getValue());
                for (int i=1; i <= commentsToCreate; i++) {
                    User selectedUser = getRandomUser();
                    Content comment = new Content(commentDefinition, loremIpsum.getParagraphs(Math.max(randomiser.nextInt(10),1)));
                    comment.setCreatedBy(selectedUser);
                    comment.setModifiedBy(selectedUser);
                    contentService.save(comment);
                    // Ties the comment to the content under the comment relationship definition
                    // with PUBLISH status and the content source from init. It also passes a
                    // random BigDecimal from 0 to 9 and this content's total comment count.
                    Relationship relationship = new Relationship(contentToCommentRD, null, content, comment, ContentStatus.PUBLISH,
                            contentSource, "", null, null, new BigDecimal(randomiser.nextInt(10)), commentsToCreate);
                    relationship.setCreatedBy(selectedUser);
                    relationship.setModifiedBy(selectedUser);
                    contentService.save(relationship);
                    // The same randomly picked user is recorded as creator and modifier of the
                    // comment and the relationship, and gives the scores.
                    scoreRelationship(relationship, selectedUser);
                }
                // Composite parent relationships of the content are scored too, each by a newly
                // drawn user.
                List<Relationship> parentRelationships = contentService.getParentRelationships(environment,content,  RelationshipType.getComposites());
                for (Relationship parentRelationship : parentRelationships) {
                    log.info("Scoring parent relationship " + parentRelationship.getContentA().getDefinition().getName() + " for: " + content.getValue());
                    scoreRelationship(parentRelationship, getRandomUser());
                }
                // Flushed once per content item, after all of its comments and scores.
                entityManager.flush();
            }
        }
        // Runs once per pass, even when the pass created nothing.
        opinionService.calculate();
        entityManager.flush();
    }

    /**
     * The loop bound is drawn again at every check, and reaching x = 5 would need a draw of 5,
     * which nextInt(5) never gives. Each call therefore scores the relationship zero to four times
     * for the user.
     */
    private void scoreRelationship(Relationship relationship, User selectedUser) {
        for (int x =1; x <= randomiser.nextInt(5); x++) {
            opinionService.score(relationship, selectedUser, randomiser.nextInt(1), "");
        }
    }

    /**
     * Picks slot 0 to 4. An empty slot is filled by looking up dummyuserN, or by creating and
     * saving that user when missing, and the result is cached. For slot 3 the user is dummyuser3,
     * with display name Dummy User 3, nickname nick3 and location location3.
     */
    private User getRandomUser() {
        int pos = randomiser.nextInt(5);
        User user = dummyUsers.get(pos);
        if (user == null) {
            user = KiwiBeans.getSiteService().getUserByUsername(environment, "dummyuser" + pos);
            if (user == null) {
                user = new User(environment, "dummyuser" + pos, "dummy", "Dummy User " + pos, "nick" + pos, "location" +pos );
                KiwiBeans.getSiteService().save(user);
            }
            dummyUsers.put(pos, user);
        }
        return user;
    }
}
