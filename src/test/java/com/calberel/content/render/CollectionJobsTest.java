/*
 * Exercises the public render routes on collections and items through the engine's router, with
 * EngineTestSupport helpers that take a path, optional admin credentials and a form body. start
 * boots the engine once and resolves the paths of two shipped people, jo and ann, which most tests
 * build their collection paths on. Responses are mostly parsed as JSON through text and json,
 * while HTML, XML and feed output is searched as text. Database checks, such as the hit count, run
 * as JPQL inside Engine.runInEvent and pass their result out through a one-element array. All
 * tests share one engine, and some of them create people, so the index assertions rely on which
 * letters each test uses.
 */
package com.calberel.content.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calberel.EngineTestSupport;
import com.calberel.engine.Engine;

import javax.persistence.EntityManager;

import org.jboss.seam.Component;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Response;

/**
 * The render jobs on collections and items, through the engine's router: browsing a collection,
 * creating an item in it, showing one item, editing and trashing it, associating subjects, and the
 * A-Z index of subjects. Data comes from the shipped export/ tree and from requests.
 */
public class CollectionJobsTest {

    /**
     * Passed as the credentials argument of post, put and EngineTestSupport.handle to act as the
     * admin.
     */
    private static final String ADMIN = EngineTestSupport.ADMIN;

    /**
     * Item paths of two shipped people, set once in start and shared by every test.
     */
    private static String jo;
    private static String ann;

    @BeforeClass
    public static void start() throws Exception {
        EngineTestSupport.start();
        // Takes the path of the first entry in the J index; this relies on the shipped data
        // putting the intended person first, and likewise for A below.
        jo = "/people/" + json(get("/people?letter=J")).getJSONArray("entries").getJSONObject(0).getString("path");
        ann = "/people/" + json(get("/people?letter=A")).getJSONArray("entries").getJSONObject(0).getString("path");
    }

    @AfterClass
    public static void stop() {
        EngineTestSupport.stop();
    }

    @Test
    public void browseACollectionPagedHighlightedAndAsFeed() throws Exception {
        String albums = ann + "/albums";
        // After these posts the first page holds 10 items and the pager reports 2 pages; a second
        // page of 2 items means 12 in all, one more than this loop posts.
        for (int i = 1; i <= 11; i++) {
            assertEquals(200, post(albums, null, "value=Album+" + i).getStatus().getCode());
        }
        JSONObject section = json(get(albums)).getJSONObject("section");
        assertEquals(10, section.getJSONArray("items").length());
        assertEquals(2, section.getJSONObject("pager").getInt("pages"));
        JSONArray secondPage = json(get(albums + "?page=2")).getJSONObject("section").getJSONArray("items");
        assertEquals(2, secondPage.length());
        // the shipped data highlights comments (includeHighlight): the first one, or the one asked for
        String comments = jo + "/comments";
        post(comments, null, "value=First");
        // Keeps the second comment's content uid so that it can be asked for as the highlight
        // explicitly.
        String second = json(post(comments, null, "value=Second")).getJSONObject("newContent").getString("uid");
        JSONObject commentSection = json(get(comments)).getJSONObject("section");
        // Without a highlight parameter, the highlight is the content uid of the first listed
        // item.
        assertEquals(commentSection.getJSONArray("items").getJSONObject(0).getJSONObject("content").getString("uid"),
                commentSection.getString("highlight"));
        assertEquals(second, json(get(comments + "?highlight=" + second)).getJSONObject("section").getString("highlight"));
        // The albums collection has no highlight option, so the key is absent rather than empty.
        assertFalse(json(get(albums)).getJSONObject("section").has("highlight"));

        // The Accept type alone chooses XML or HTML for the same collection path.
        assertTrue(text(EngineTestSupport.handle(Method.GET, albums, new Form(), null, MediaType.APPLICATION_XML))
                .contains("<Section>"));
        assertTrue(text(EngineTestSupport.handle(Method.GET, albums, new Form(), null, MediaType.TEXT_HTML))
                .contains("Album 11<"));
        // The blank view yields an empty text, whether the entity is empty or missing, because
        // text maps a null entity to "".
        assertEquals("", text(get(albums + "?view=blank")));
        String rss = text(get(albums + "?view=rss"));
        // The feed title joins the subject's name with The Latest Albums.
        assertTrue(rss.contains("<rss") && rss.contains("Ann Other : The Latest Albums"));
        assertTrue(text(get(albums + "?view=rss&rss=atom_1.0")).contains("<feed"));
        // An unknown feed format falls back to RSS, while atom_1.0 gives an Atom feed.
        assertTrue(text(get(albums + "?view=rss&rss=nonsense")).contains("<rss"));
        // the subjects have no subject above them
        assertTrue(text(get("/people?view=rss")).contains("<title>The Latest Updates</title>"));
        // A collection under an unknown subject is 404.
        assertEquals(404, get("/people/nobody/albums").getStatus().getCode());
    }

    @Test
    public void aGuestCreatesAsAnAnonymousUserUnderTheContentPolicy() throws Exception {
        String comments = jo + "/comments";
        Response created = post(comments, null, "value=Lovely+voice&nickName=Fan&location=Leeds");
        assertEquals(200, created.getStatus().getCode());
        // The same token comes back in the X-Auth-Token header and in the authToken cookie.
        String token = ((Form) created.getAttributes().get("org.restlet.http.headers")).getFirstValue("X-Auth-Token");
        assertEquals(token, created.getCookieSettings().getFirstValue("authToken"));
        JSONObject newItem = json(created);
        assertEquals("PUBLISH", newItem.getJSONObject("newRelationship").getString("status"));
        // the next request with the cookies is the anonymous user's, and shows the feedback once
        JSONObject next = json(EngineTestSupport.getWithCookies(comments, created));
        assertEquals("ANONYMOUS", next.getJSONObject("user").getString("type"));
        assertEquals("Fan", next.getJSONObject("user").getString("nickName"));
        assertEquals("Leeds", next.getJSONObject("user").getString("location"));
        assertEquals(newItem.getJSONObject("newContent").getString("uid"),
                next.getJSONObject("feedback").getString("newContentUid"));
        // The feedback on the new item appears on the first following request only.
        assertFalse(json(EngineTestSupport.getWithCookies(comments, created)).has("feedback"));

        // spam words change the status, and the item is not listed
        Form headers = new Form();
        // Sending the token header posts again as the same anonymous user.
        headers.add("X-Auth-Token", token);
        Response spam = EngineTestSupport.handle(Method.POST, comments, headers, "value=cheap+pills+here", MediaType.APPLICATION_JSON);
        assertEquals("SPAM", json(spam).getJSONObject("newRelationship").getString("status"));
        // The uid is missing from the listing, so SPAM items are not listed.
        assertFalse(text(get(comments)).contains(json(spam).getJSONObject("newContent").getString("uid")));

        // a gender is given by standard users only, and once: a single relationship takes one item
        assertEquals(403, post(ann + "/genders", null, "value=female").getStatus().getCode());
        assertEquals(200, post(ann + "/genders", ADMIN, "value=female").getStatus().getCode());
        // The second gender is refused with 400 because the relationship takes a single item.
        assertEquals(400, post(ann + "/genders", ADMIN, "value=male").getStatus().getCode());

        // a browser is sent to the new item
        Form browser = new Form();
        // A Referer with an HTML Accept type makes the create a browser post, answered with a 303
        // to the new item under the collection.
        browser.add("Referer", "http://" + EngineTestSupport.SERVER + comments);
        Response page = EngineTestSupport.handle(Method.POST, comments, browser, "value=From+a+page", MediaType.TEXT_HTML);
        assertEquals(303, page.getStatus().getCode());
        assertTrue(page.getLocationRef().toString().contains(comments + "/"));
    }

    @Test
    public void showOneItemRecordsAHitAndGivesItsFeed() throws Exception {
        // Hit count before the requests; each GET of a single item adds exactly one.
        long hits = hits();
        JSONObject tree = json(get(jo)).getJSONObject("contentTree");
        assertEquals("Jo Bloggs", tree.getJSONObject("content").getString("value"));
        assertTrue(tree.getJSONObject("sections").has("albums"));
        // Exactly one hit was added by the single GET of jo.
        assertEquals(hits + 1, hits());
        // the feed is a GET of the item too
        assertTrue(text(get(jo + "?view=rss")).contains("Jo Bloggs : The Latest Updates"));
        // the root content lists the root's collections, without a hit
        JSONObject root = json(get("/")).getJSONObject("contentTree").getJSONObject("sections");
        assertTrue(root.has("people") && root.has("trivia") && root.has("sightings"));
        assertTrue(text(EngineTestSupport.handle(Method.GET, "/", new Form(), null, MediaType.TEXT_HTML)).contains("href=\"/people\""));
        assertTrue(text(get("/?view=rss")).contains("<title>The Latest Updates</title>"));
        // The two GETs of jo (JSON and feed) count, while the three root requests do not, so the
        // count rises by 2.
        assertEquals(hits + 2, hits());
    }

    @Test
    public void editAndTrashAnItemWithThePermissionsNeeded() throws Exception {
        String comments = jo + "/comments";
        Response created = post(comments, null, "value=To+be+edited");
        // The created item's path, used for the permission checks that follow.
        String item = json(created).getString("path");
        Form anonymous = new Form();
        // The owner's own token comes from the authToken cookie, yet the owner may not edit, and
        // gets 403.
        anonymous.add("X-Auth-Token", created.getCookieSettings().getFirstValue("authToken"));
        assertEquals(401, put(item, null, "value=Guest+edit").getStatus().getCode());
        assertEquals(403, EngineTestSupport.handle(Method.PUT, item, anonymous, "value=Own+edit", MediaType.APPLICATION_JSON).getStatus().getCode());
        // The admin edit also sets the path to edited, so the item is then found at
        // comments/edited.
        assertEquals(200, put(item, ADMIN, "value=Edited&path=edited&status=PUBLISH").getStatus().getCode());
        assertEquals("Edited", json(get(comments + "/edited")).getJSONObject("contentTree").getJSONObject("content").getString("value"));
        // A DELETE without credentials is refused with 401.
        assertEquals(401, EngineTestSupport.handle(Method.DELETE, comments + "/edited", null).getStatus().getCode());
        // the content policy runs on edits too
        assertEquals("SPAM", json(put(comments + "/edited", ADMIN, "value=cheap+pills"))
                .getJSONObject("contentTree").getJSONObject("relationship").getString("status"));

        // a subject's edit and trash reach the A-Z index
        String person = "/people/" + json(post("/people", null, "name=Quentin+Quill")).getJSONObject("newContent").getString("uid");
        assertEquals(200, put(person, ADMIN, "value=Quincy+Quill").getStatus().getCode());
        // The edit is visible in the Q index at once; the test relies on this person being the
        // only one under Q.
        assertEquals("Quincy Quill", json(get("/people?letter=Q")).getJSONArray("entries").getJSONObject(0).getString("value"));
        assertEquals(200, EngineTestSupport.handle(Method.DELETE, person, ADMIN).getStatus().getCode());
        assertEquals(404, get(person).getStatus().getCode());
        // Trashing the person removes it from the item route (404) and from the Q index (0
        // entries).
        assertEquals(0, json(get("/people?letter=Q")).getJSONArray("entries").length());
    }

    @Test
    public void associateSubjectsNewAndExistingWithKinds() throws Exception {
        String friends = jo + "/friends";
        // the kinds of the shipped association, given by the admin
        JSONObject section = json(get(friends)).getJSONObject("section");
        // The admin path of the kinds is built from the contentDefinition and
        // relationshipDefinition uids that the section reports.
        String kinds = "/admin/contentDefinitions/" + section.getJSONObject("contentDefinition").getString("uid")
                + "/relationshipDefinitions/" + section.getJSONObject("relationshipDefinition").getString("uid") + "/relationshipKinds";
        assertEquals(200, post(kinds, ADMIN, "nameA=Friend&nameB=Friend").getStatus().getCode());
        assertEquals(200, post(kinds, ADMIN, "nameA=Sibling&nameB=Sibling").getStatus().getCode());
        // A suggestion with neither a name nor an existing uid is refused with 400.
        assertEquals(400, post(friends, null, "suggestedSummary=no+name").getStatus().getCode());
        // A new subject is created and associated as a Friend in one post.
        assertEquals(200, post(friends, null, "suggestedName=Bob+Pal&suggestedRelationshipKindCategory=male"
                + "&suggestedRelationshipKindNew=Friend&suggestedSummary=An+old+pal").getStatus().getCode());
        // an existing subject needs a category (its gender) and a known kind
        String kimUid = json(post("/people", null, "name=Kim+Kin")).getJSONObject("newContent").getString("uid");
        String person = "/people/" + kimUid;
        // Kim has no gender yet, so the sibling association is refused with 400 until the gender
        // below is given.
        assertEquals(400, post(friends, null, "suggestedContentUid=" + kimUid + "&suggestedRelationshipKind=Sibling").getStatus().getCode());
        post(person + "/genders", ADMIN, "value=female");
        // Cousin was never added as a kind, so it is refused with 400 even though the gender is
        // now set.
        assertEquals(400, post(friends, null, "suggestedContentUid=" + kimUid + "&suggestedRelationshipKind=Cousin").getStatus().getCode());
        assertEquals(400, post(friends, null, "suggestedContentUid=UNKNOWN&suggestedRelationshipKind=Sibling").getStatus().getCode());
        assertEquals(200, post(friends, null, "suggestedContentUid=" + kimUid + "&suggestedRelationshipKind=Sibling").getStatus().getCode());
        // Two items: Bob Pal and Kim, which assumes the friends collection held none before.
        assertEquals(2, json(get(friends)).getJSONObject("section").getJSONArray("items").length());

        // An association item is addressed by the associated subject's content uid under the
        // collection.
        String association = friends + "/" + kimUid;
        assertEquals("Sibling", kind(json(get(association))));
        assertEquals(401, put(association, null, "relationshipKind=Friend").getStatus().getCode());
        // An unknown kind is refused with 400 on edit too, while a known one replaces the kind.
        assertEquals(400, put(association, ADMIN, "relationshipKind=Cousin").getStatus().getCode());
        assertEquals("Friend", kind(json(put(association, ADMIN, "relationshipKind=Friend"))));
        assertEquals(200, EngineTestSupport.handle(Method.DELETE, association, ADMIN).getStatus().getCode());
        assertEquals(404, get(association).getStatus().getCode());
        // After the DELETE, only Bob Pal remains, so the count drops from 2 to 1.
        assertEquals(1, json(get(friends)).getJSONObject("section").getJSONArray("items").length());
    }

    @Test
    public void theSubjectsIndexByLetterAndSort() throws Exception {
        for (String name : new String[]{"Xena Xavier", "Xavier Xu", "Yves Young"}) {
            post("/people", null, "name=" + name.replace(' ', '+'));
        }
        // A lower-case letter works; the default ascending order puts Xavier Xu before Xena
        // Xavier, and DESC reverses it.
        assertEquals("[Xavier Xu, Xena Xavier]", values(json(get("/people?letter=x"))));
        assertEquals("[Xena Xavier, Xavier Xu]", values(json(get("/people?letter=X&sortOrder=DESC"))));
        // Only the first character of the letter parameter counts, upper-cased: xylophone gives X.
        assertEquals("X", json(get("/people?letter=xylophone")).getString("letter"));
        assertTrue(values(json(get("/people?letter=&sortBy=value"))).contains("Yves Young"));
        // An unknown sortBy gives an empty list, not an error.
        assertEquals("[]", values(json(get("/people?letter=X&sortBy=nothing"))));
        assertTrue(text(EngineTestSupport.handle(Method.GET, "/people?letter=Y", new Form(), null, MediaType.TEXT_HTML)).contains("Yves Young"));
    }

    // Helpers

    private static Response get(String uri) {
        // A guest request with no credentials and no form.
        return EngineTestSupport.handle(Method.GET, uri, null);
    }

    private static Response post(String uri, String credentials, String form) {
        return EngineTestSupport.handle(Method.POST, uri, credentials, form);
    }

    private static Response put(String uri, String credentials, String form) {
        return EngineTestSupport.handle(Method.PUT, uri, credentials, form);
    }


    /**
     * A response without an entity reads as "", which lets json and the blank view handle it.
     */
    private static String text(Response response) throws Exception {
        return response.getEntity() == null ? "" : response.getEntity().getText();
    }

    private static JSONObject json(Response response) throws Exception {
        return new JSONObject(text(response));
    }

    /**
     * Reads the nameB of the relationship kind; the test's kinds use the same name on both sides.
     */
    private static String kind(JSONObject single) throws Exception {
        return single.getJSONObject("contentTree").getJSONObject("relationship").getJSONObject("relationshipKind").getString("nameB");
    }

    /**
     * Renders the entry values as in List.toString, for example [Xavier Xu, Xena Xavier], and an
     * empty index as [].
     */
    private static String values(JSONObject index) throws Exception {
        JSONArray entries = index.getJSONArray("entries");
        StringBuilder values = new StringBuilder("[");
        for (int i = 0; i < entries.length(); i++) {
            values.append(i == 0 ? "" : ", ").append(entries.getJSONObject(i).getString("value"));
        }
        return values.append("]").toString();
    }

    /**
     * A JPQL count result comes back as a Long, and the one-element array carries it out of the
     * Runnable.
     */
    private static long hits() {
        long[] count = new long[1];
        Engine.runInEvent(new Runnable() {
            public void run() {
                count[0] = (Long) ((EntityManager) Component.getInstance("entityManager", true))
                        .createQuery("SELECT count(h) FROM Hit h").getSingleResult();
            }
        });
        return count[0];
    }
}
