/*
 * Runs the content services' jobs inside a booted container, each test building its own named
 * environment through domain so that no two tests share rows. Work is split across separate
 * inEvent calls: the setup event returns uids, each job runs in an event of its own, and a last
 * event reloads by uid, so the asserts read fresh objects rather than ones held from an earlier
 * event. In that last event, environment must run before relationship, because relationship reads
 * the environment back from the event context.
 */
package com.calberel.content;

import static com.calberel.ContentTestSupport.entityManager;
import static com.calberel.ContentTestSupport.inEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calberel.ContentTestSupport;
import com.calberel.content.index.ContentIndex;
import com.calberel.content.index.ContentIndexEntry;
import com.calberel.content.index.ContentIndexQuery;
import com.calberel.content.index.ContentIndexService;
import com.calberel.content.maintenance.ContentMaintenanceService;
import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.kiwi.environment.EnvironmentService;
import com.calberel.pop.HitService;
import com.calberel.pop.HitSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The service jobs on MariaDB through the Seam stand-in: the content index, opinions and ratings,
 * maintenance and the content rules, each on a small domain of its own environment.
 */
public class ContentServicesTest {

    /**
     * Boots the container once for the class; every test then opens its own events through
     * inEvent.
     */
    @BeforeClass
    public static void boot() {
        ContentTestSupport.boot();
    }

    @Test
    public void indexFindsSubjectsBySearch() throws Exception {
        // Only this test passes subject as true to domain, so only here is Item a subject
        // definition.
        List<Relationship> people = inEvent(new Callable<List<Relationship>>() {
            public List<Relationship> call() throws Exception {
                return domain("Services Index", true, "Jo Bloggs", "Bob Jones", "Anna Smith");
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ContentIndexService contentIndexService = (ContentIndexService) Component.getInstance("contentIndexService", true);
                contentIndexService.build("Services Index");
                // The index is fetched for side B of the items definition, the Item content
                // definition that the three values were saved under.
                ContentIndex index = contentIndexService.getContentIndex(people.get(0).getDefinition().getSideB());
                // The search "jo" matches both Jo Bloggs and Bob Jones, with Bob Jones listed
                // first in the index's default order, while a full two-word search narrows to one
                // entry and an unmatched word gives an empty list.
                assertEquals("[Bob Jones, Jo Bloggs]", values(index, "jo"));
                assertEquals("[Anna Smith]", values(index, "anna smith"));
                assertEquals("[]", values(index, "zebra"));
                return null;
            }
        });
    }

    @Test
    public void opinionsAndHitsRateRelationships() throws Exception {
        // The two uids leave the setup event so that the checking event can reload both
        // relationships after the jobs have run.
        String[] uids = inEvent(new Callable<String[]>() {
            public String[] call() throws Exception {
                List<Relationship> films = domain("Services Ratings", false, "Alien", "Brazil");
                OpinionService opinionService = (OpinionService) Component.getInstance("opinionService", true);
                User guest = (User) Contexts.getEventContext().get("user");
                Relationship alien = films.get(0);
                Relationship brazil = films.get(1);
                // Four scores come from the one guest user, each from its own address: alien gets
                // 8 and 6, brazil a real 4 plus the -100 marker.
                opinionService.score(alien, guest, 8, "10.0.0.1");
                opinionService.score(alien, guest, 6, "10.0.0.2");
                opinionService.score(brazil, guest, 4, "10.0.0.3");
                opinionService.score(brazil, guest, -100, "10.0.0.4");
                // out of range for OUT_OF_TEN: the opinion resource gets null and scores nothing
                assertNull(alien.getDefinition().parseOpinion("11"));
                HitService hitService = (HitService) Component.getInstance("hitService", true);
                // Five hits on alien and none on brazil feed the hit half of the OPINIONS_AND_HITS
                // rating.
                for (int i = 0; i < 5; i++) {
                    hitService.hit(alien.getEnvironment(), alien, HitSource.STANDARD);
                }
                return new String[] {alien.getUid(), brazil.getUid()};
            }
        });
        // each scheduled job in a transaction of its own, as the timers run them
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ((OpinionService) Component.getInstance("opinionService", true)).persist();
                return null;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ((OpinionService) Component.getInstance("opinionService", true)).calculate();
                return null;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                ((RatingService) Component.getInstance("ratingService", true)).calculate();
                return null;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                // Puts the environment into the event context first, since relationship reads it
                // from there.
                environment("Services Ratings");
                Relationship alien = relationship(uids[0]);
                Relationship brazil = relationship(uids[1]);
                // (8 + 6) / 2 = 7, held at two decimals.
                assertEquals(new BigDecimal("7.00"), alien.getOpinionScore());
                assertEquals(2, alien.getOpinionCount().intValue());
                // the out-of-date marker is counted apart, not in the mean
                assertEquals(new BigDecimal("4.00"), brazil.getOpinionScore());
                assertEquals(1, brazil.getOpinionCount().intValue());
                assertEquals(1, brazil.getOutOfDateCountA().intValue());
                // raw scores (5 hits / 10) * 7 = 3.5 and (no hits count as 1) / 10 * 4 = 0.4, scaled so
                // that the top one is 100
                assertEquals(new BigDecimal("100.00"), alien.getRatingA());
                // 0.4 / 3.5 * 100 = 11.428..., rounded to 11.43.
                assertEquals(new BigDecimal("11.43"), brazil.getRatingA());
                return null;
            }
        });
    }

    @Test
    public void maintenanceTrashesAndPurgesOldContent() throws Exception {
        String[] uids = inEvent(new Callable<String[]>() {
            public String[] call() throws Exception {
                // One note for each case: a draft and a published note aged 31 days, a trashed
                // note aged 61 days, and a blocked note left new.
                List<Relationship> notes = domain("Services Maintenance", false, "old draft", "new block", "old publish", "old trash");
                notes.get(0).setStatus(ContentStatus.DRAFT);
                notes.get(1).setStatus(ContentStatus.BLOCK);
                notes.get(3).setStatus(ContentStatus.TRASH);
                // Writes the status changes out before the native updates below set MODIFIED
                // directly on the same rows.
                entityManager().flush();
                age(notes.get(0), 31);
                age(notes.get(2), 31);
                age(notes.get(3), 61);
                // Five slots: the four relationship uids and, last, the uid of the trashed note's
                // B content, which shows that purging removes the content as well.
                String[] result = new String[5];
                for (int i = 0; i < 4; i++) {
                    result[i] = notes.get(i).getUid();
                }
                result[4] = notes.get(3).getContentB().getUid();
                return result;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                // Trashing runs before purging, each in its own event; the draft trashed here is
                // only 31 days old and must survive the purge, while the note already trashed for
                // 61 days is removed.
                maintenanceService().trashDraftBlockedandSpamContent(null);
                return null;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                maintenanceService().purgeTrashedContent(null);
                return null;
            }
        });
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                environment("Services Maintenance");
                // Expected: the old draft is now TRASH, the new block and the old publish are
                // untouched, and the old trash is gone along with its content.
                assertEquals(ContentStatus.TRASH, relationship(uids[0]).getStatus());
                assertEquals(ContentStatus.BLOCK, relationship(uids[1]).getStatus());
                assertEquals(ContentStatus.PUBLISH, relationship(uids[2]).getStatus());
                assertNull(relationship(uids[3]));
                assertNull(contentService().getContentByUID(uids[4]));
                return null;
            }
        });
    }

    @Test
    public void rulesTurnWatchedAndSpamContent() throws Exception {
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                // One post for each case: a watchword, a spam word, no word at all, and a spam
                // word that is disabled.
                List<Relationship> posts = domain("Services Rules", false, "A new gadget", "Win at the casino", "A quiet walk", "Lottery news");
                WordService wordService = (WordService) Component.getInstance("wordService", true);
                Environment environment = posts.get(0).getEnvironment();
                Word watch = new Word(environment, "gadget");
                watch.setWordType(WordType.WATCHWORD);
                wordService.save(watch);
                Word spam = new Word(environment, "casino");
                spam.setWordType(WordType.SPAM);
                wordService.save(spam);
                Word disabled = new Word(environment, "lottery");
                disabled.setWordType(WordType.SPAM);
                disabled.setEnabled(false);
                wordService.save(disabled);
                ContentRuleService contentRuleService = (ContentRuleService) Component.getInstance("contentRuleService", true);
                // The policy is applied to the objects in memory, and the asserts read status and
                // value from those same objects without reloading them.
                for (Relationship post : posts) {
                    contentRuleService.applyNewContentPolicy(post);
                }
                assertEquals(ContentStatus.PUBLISH_WATCH, posts.get(0).getStatus());
                assertEquals(ContentStatus.SPAM, posts.get(1).getStatus());
                // The spam word is masked with one asterisk per letter, six for casino, and the
                // rest of the text is kept.
                assertEquals("Win at the ******", posts.get(1).getContentB().getValue());
                assertEquals(ContentStatus.PUBLISH, posts.get(2).getStatus());
                assertEquals("A quiet walk", posts.get(2).getContentB().getValue());
                // a disabled word is not applied
                assertEquals(ContentStatus.PUBLISH, posts.get(3).getStatus());
                assertEquals("Lottery news", posts.get(3).getContentB().getValue());
                return null;
            }
        });
    }

    @Test
    public void neighboursAreTheItemsNextToTheHighlightedOne() throws Exception {
        inEvent(new Callable<Object>() {
            public Object call() throws Exception {
                // The ten items are saved in order, so ascending r.id lists n0 to n9; their paths
                // equal their values, which hold no spaces or capitals.
                List<Relationship> items = domain("Services Neighbours", false, "n0", "n1", "n2", "n3", "n4", "n5", "n6", "n7", "n8", "n9");
                Properties byId = new Properties();
                byId.setProperty("sortBy", "r.id");
                byId.setProperty("sortOrder", "ASC");
                PropertiesHolder propertiesHolder = new PropertiesHolder();
                propertiesHolder.setDefinitionProperties(byId);
                Relationship highlighted = items.get(6);
                List<String> neighbours = new ArrayList<String>();
                // A padding of 2 around the item at index 6 gives two items before and two after,
                // with the item itself included: n4 to n8.
                for (Relationship neighbour : contentService().getNeighbours(highlighted.getContentA(), highlighted.getDefinition(),
                        highlighted.getId(), 2, propertiesHolder)) {
                    neighbours.add(neighbour.getPath());
                }
                assertEquals("[n4, n5, n6, n7, n8]", neighbours.toString());
                return null;
            }
        });
    }

    /**
     * A new environment whose root definition has an "items" relationship definition to "Item"
     * (a subject when asked, opinions out of ten rated by hits on side A), with one published
     * relationship from the root content to a new item for each value.
     */
    private static List<Relationship> domain(String name, boolean subject, String... values) {
        Environment environment = ContentTestSupport.createEnvironment(name);
        ContentDefinition root = new ContentDefinition(environment, ContentType.TEXT_SHORT);
        root.setName("Root");
        ContentDefinition item = new ContentDefinition(environment, ContentType.TEXT_SHORT);
        item.setName("Item");
        item.setSubject(subject);
        // Both content definitions are saved before the relationship definition that links them.
        definitionService().save(root);
        definitionService().save(item);
        RelationshipDefinition items = new RelationshipDefinition(root, item, RelationshipType.MULTIPLE, "items");
        items.setOpinionType(OpinionType.OUT_OF_TEN);
        items.setRatingType(RatingType.OPINIONS_AND_HITS);
        definitionService().save(items);
        ContentSource source = new ContentSource(environment, "Test", "", "false");
        contentService().save(source);
        Content rootContent = new Content(root, "root");
        contentService().save(rootContent);
        List<Relationship> relationships = new ArrayList<Relationship>();
        for (String value : values) {
            Content content = new Content(item, value);
            contentService().save(content);
            // The path is the value lower-cased with spaces turned into hyphens, so Jo Bloggs
            // becomes jo-bloggs; each relationship is PUBLISH from the start.
            Relationship relationship = new Relationship(items, null, rootContent, content, ContentStatus.PUBLISH, source,
                    value.toLowerCase().replace(' ', '-'), value);
            contentService().save(relationship);
            relationships.add(relationship);
        }
        return relationships;
    }

    /**
     * The values of the index entries a search finds, in the index's default order.
     */
    private static String values(ContentIndex index, String search) {
        ContentIndexQuery query = new ContentIndexQuery();
        query.setSearch(search);
        List<String> values = new ArrayList<String>();
        // Matching and order are left to getEntriesExact, and List.toString gives the "[a, b]"
        // form that the asserts compare.
        for (ContentIndexEntry entry : index.getEntriesExact(query)) {
            values.add(entry.getValue().toString());
        }
        return values.toString();
    }

    /**
     * Sets MODIFIED of the relationship and its B content back by the days.
     */
    private static void age(Relationship relationship, int days) {
        // The 24L makes the product long; done in int arithmetic, 31 days (2,678,400,000 ms) would
        // already overflow past 2,147,483,647.
        Date then = new Date(System.currentTimeMillis() - days * 24L * 3600 * 1000);
        // Native SQL sets MODIFIED directly on the rows, so the maintenance jobs see the content
        // as old.
        entityManager().createNativeQuery("UPDATE RELATIONSHIP SET MODIFIED = ? WHERE ID = ?")
                .setParameter(1, then).setParameter(2, relationship.getId()).executeUpdate();
        entityManager().createNativeQuery("UPDATE CONTENT SET MODIFIED = ? WHERE ID = ?")
                .setParameter(1, then).setParameter(2, relationship.getContentB().getId()).executeUpdate();
    }

    /**
     * Puts the environment of that name into the event context, as kiwi does for a request.
     */
    private static void environment(String name) {
        EnvironmentService environmentService = (EnvironmentService) Component.getInstance("environmentService", true);
        Contexts.getEventContext().set("environment", environmentService.getEnvironmentByName(name));
    }

    /**
     * Looks the uid up in the event context's environment; a purged relationship comes back null,
     * which the maintenance test asserts.
     */
    private static Relationship relationship(String uid) {
        Environment environment = (Environment) Contexts.getEventContext().get("environment");
        return contentService().getRelationshipByUid(environment, uid);
    }

    private static DefinitionService definitionService() {
        return (DefinitionService) Component.getInstance("definitionService", true);
    }

    private static ContentService contentService() {
        return (ContentService) Component.getInstance("contentService", true);
    }

    private static ContentMaintenanceService maintenanceService() {
        return (ContentMaintenanceService) Component.getInstance("contentMaintenanceService", true);
    }
}
