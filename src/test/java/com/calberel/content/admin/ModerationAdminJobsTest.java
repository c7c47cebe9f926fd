/*
 * Drives the engine's admin moderation routes end to end through EngineTestSupport, sending
 * Restlet requests and reading back JSON or HTML. New content comes from guest posts to /trivia
 * through create, whose JSON status and uid pick apart. anonymous supplies the token headers of a
 * freshly made guest user, and admin supplies Basic credentials, so each route can be checked for
 * 401, 403 and success. Where no HTTP route gives the uid that is needed, a JPQL query runs inside
 * Engine.runInEvent and hands its result out through a one-element array. The engine is started
 * once for the class and stopped after it, so all tests share one running engine.
 */
package com.calberel.content.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calberel.EngineTestSupport;
import com.calberel.engine.Engine;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;

import org.jboss.seam.Component;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.data.CookieSetting;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * The moderation jobs of the admin user over HTTP Basic: the word lists that steer the content
 * policy, the filtered list of all content with its bulk status change, one relationship, the
 * reports of a relationship and an image by content uid and type; each refused to the guest and to
 * an anonymous user. New content comes from guests on the public trivia collection.
 */
public class ModerationAdminJobsTest {

    /**
     * Absolute base that both handle overloads and moderation put before each path, because
     * EngineTestSupport is given full URIs here.
     */
    private static final String SITE = "http://" + EngineTestSupport.SERVER;
    private static final String ADMIN = EngineTestSupport.ADMIN;

    /**
     * Runs once before any test, so every test talks to the same engine instance.
     */
    @BeforeClass
    public static void start() throws Exception {
        EngineTestSupport.start();
    }

    @AfterClass
    public static void stop() {
        EngineTestSupport.stop();
    }

    @Test
    public void aWatchedWordPutsNewContentUnderWatchUntilItIsDeleted() throws Exception {
        Form anonymous = anonymous();
        // Null headers become an empty Form in handle, so no credentials at all give 401, while
        // the token of an anonymous user is known but not an admin and gives 403.
        assertEquals(401, handle(Method.POST, "/admin/words", null, "word=gadzooks").getStatus().getCode());
        assertEquals(403, handle(Method.POST, "/admin/words", anonymous, "word=gadzooks").getStatus().getCode());
        // A word type without the word itself is refused with 400.
        assertEquals(400, handle(Method.POST, "/admin/words", admin(), "wordType=WATCHWORD").getStatus().getCode());
        // The uid in the create response builds the word's own resource path, used for the rest of
        // the test.
        String word = "/admin/words/" + json(handle(Method.POST, "/admin/words", admin(), "word=gadzooks&wordType=WATCHWORD"))
                .getJSONObject("word").getString("uid");
        assertEquals(401, handle(Method.GET, word, null, null).getStatus().getCode());
        assertEquals(403, handle(Method.GET, word, anonymous, null).getStatus().getCode());
        assertEquals(403, handle(Method.PUT, word, anonymous, "enabled=false").getStatus().getCode());
        assertEquals(403, handle(Method.DELETE, word, anonymous, null).getStatus().getCode());
        assertTrue(handle(Method.GET, "/admin/words", admin(), null, MediaType.TEXT_HTML).getEntity().getText().contains(">gadzooks</a>"));
        // A trivium whose text holds the watched word gets PUBLISH_WATCH instead of the plain
        // PUBLISH that the last line of this test expects once the word is gone.
        assertEquals("PUBLISH_WATCH", status(create("Gadzooks, a trivium", null)));

        // A PUT that names only exceptions and stem leaves the word type as it was, as the next
        // assertions show.
        JSONObject edited = json(handle(Method.PUT, word, admin(), "exceptions=gadzookses&stem=true")).getJSONObject("word");
        assertEquals("gadzookses", edited.getString("exceptions"));
        assertEquals("WATCHWORD", edited.getString("wordType"));
        // A POST with the method=DELETE query stands in for a DELETE, and afterwards the word is
        // gone (404).
        assertEquals(200, handle(Method.POST, word + "?method=DELETE", admin(), null).getStatus().getCode());
        assertEquals(404, handle(Method.GET, word, admin(), null).getStatus().getCode());
        assertEquals("PUBLISH", status(create("Gadzooks again", null)));
    }

    @Test
    public void theModerationListKeepsItsFilterInACookieAndChangesTheFilteredInBulk() throws Exception {
        // Both items carry the nickname Moderatrix so that the nickname filter below selects
        // exactly these two among the new content.
        String first = uid(create("Moderated one", "Moderatrix"));
        String second = uid(create("Moderated two", "Moderatrix"));
        assertEquals(401, handle(Method.GET, "/admin/content", null, null).getStatus().getCode());
        assertEquals(403, handle(Method.GET, "/admin/content", anonymous(), null).getStatus().getCode());
        assertEquals(403, handle(Method.POST, "/admin/content", anonymous(),
                "relationshipPage_ALL=ALL&relationshipStatus_ALL=TRASH").getStatus().getCode());

        // Filter on any content definition, published status and nickname; the response sets a
        // contentFilterUid cookie that holds this filter for later requests.
        Response filtered = moderation(Method.GET, "?submit=filter&contentDefinitionUid=any&publish=on&nickname=Moderatrix", null, null);
        String cookie = ((CookieSetting) filtered.getCookieSettings().getFirst("contentFilterUid")).getValue();
        String page = filtered.getEntity().getText();
        assertTrue(page.contains(first) && page.contains(second));
        // Jo Bloggs is shipped content without that nickname, so its absence shows the filter is
        // applied.
        assertFalse(page.contains("Jo Bloggs"));
        // the cookie alone brings the filter back
        page = moderation(Method.GET, "", cookie, null).getEntity().getText();
        assertTrue(page.contains(first) && page.contains(second));
        assertFalse(page.contains("Jo Bloggs"));

        // A bulk change that names the page but no target status is refused with 400, while a
        // complete one answers with a 303 redirect.
        assertEquals(400, moderation(Method.POST, "", cookie, "relationshipPage_ALL=ALL").getStatus().getCode());
        assertEquals(303, moderation(Method.POST, "", cookie, "relationshipPage_ALL=ALL&relationshipStatus_ALL=SUSPENDED").getStatus().getCode());
        assertEquals("SUSPENDED", adminStatus(first));
        assertEquals("SUSPENDED", adminStatus(second));
        // Only the filtered relationships change; the shipped Jo Bloggs relationship keeps
        // PUBLISH.
        assertEquals("PUBLISH", adminStatus(relationshipOf("Jo Bloggs")));
        // A new filter by suspended status and the loopback address still finds both, so they were
        // suspended and not hidden in some other way.
        page = moderation(Method.GET, "?submit=filter&contentDefinitionUid=any&suspended=on&ip=127.0.0.1", cookie, null).getEntity().getText();
        assertTrue(page.contains(first) && page.contains(second));
    }

    @Test
    public void anAdminStatusChangeOrTrashReachesTheContentIndex() throws Exception {
        // The count of 1 relies on this being the only published trivium under Q at this point.
        String uid = uid(create("Quixotic fact", null));
        String relationship = "/admin/relationships/" + uid;
        assertEquals(1, letterQ().length());
        assertEquals(401, handle(Method.GET, relationship, null, null).getStatus().getCode());
        assertEquals(403, handle(Method.GET, relationship, anonymous(), null).getStatus().getCode());
        assertEquals(403, handle(Method.PUT, relationship, anonymous(), "status=TRASH").getStatus().getCode());
        // An unknown uid on an admin route gives 404, not an empty result.
        assertEquals(404, handle(Method.GET, "/admin/relationships/NOSUCHUID", admin(), null).getStatus().getCode());

        // Suspending removes the trivium from the public Q index, which drops to 0.
        assertEquals("SUSPENDED", json(handle(Method.PUT, relationship, admin(), "status=SUSPENDED")).getJSONObject("relationship").getString("status"));
        assertEquals(0, letterQ().length());
        // an unknown status name changes nothing
        assertEquals("SUSPENDED", json(handle(Method.PUT, relationship, admin(), "status=suspended")).getJSONObject("relationship").getString("status"));
        // the older admin content resource edits status and value, for admins alone like every admin route
        assertEquals(401, handle(Method.PUT, "/admin/content/" + uid, null, "status=TRASH").getStatus().getCode());
        assertEquals(403, handle(Method.GET, "/admin/content/" + uid, anonymous(), null).getStatus().getCode());
        // Setting PUBLISH with a new value puts the trivium back in the index under its edited
        // text.
        handle(Method.PUT, "/admin/content/" + uid, admin(), "status=PUBLISH&value=Quixotic fact, mended");
        assertEquals("Quixotic fact, mended", letterQ().getJSONObject(0).getString("value"));
        // DELETE trashes the relationship and does not remove it: the admin GET still finds it,
        // with status TRASH.
        assertEquals(200, handle(Method.DELETE, relationship, admin(), null).getStatus().getCode());
        assertEquals("TRASH", adminStatus(uid));
        assertEquals(0, letterQ().length());
    }

    @Test
    public void aReportOfARelationshipIsShownReferredAndTrashed() throws Exception {
        // The response holds both newContent, whose uid forms the public reports path, and
        // newRelationship, whose uid the admin routes use.
        JSONObject created = create("Reported fact", null);
        String relationshipUid = uid(created);
        String reports = "/trivia/" + created.getJSONObject("newContent").getString("uid") + "/reports";
        // A report without an email is refused with 400.
        assertEquals(400, handle(Method.POST, reports, null, "name=Ann&reason=untrue").getStatus().getCode());
        // The repeated reason parameter is kept as the comma-joined list untrue,rude, checked
        // below.
        assertEquals(200, handle(Method.POST, reports, null, "name=Ann&email=ann@example.com&reason=untrue&reason=rude").getStatus().getCode());
        // A one-element array lets the anonymous Runnable pass its query result out, since it may
        // only capture effectively final locals.
        String[] reportUid = new String[1];
        Engine.runInEvent(new Runnable() {
            public void run() {
                // getSingleResult throws unless exactly one report exists for the relationship, so
                // this also checks that the POST stored one report.
                reportUid[0] = (String) entityManager()
                        .createQuery("SELECT r.uid FROM Report r WHERE r.relationship.uid = :uid")
                        .setParameter("uid", relationshipUid).getSingleResult();
            }
        });
        String report = "/admin/relationships/" + relationshipUid + "/reports/" + reportUid[0];
        assertEquals(401, handle(Method.GET, report, null, null).getStatus().getCode());
        assertEquals(403, handle(Method.GET, report, anonymous(), null).getStatus().getCode());
        assertEquals(403, handle(Method.DELETE, report, anonymous(), null).getStatus().getCode());

        JSONObject shown = json(handle(Method.GET, report, admin(), null)).getJSONObject("report");
        assertEquals("untrue,rude", shown.getString("reasons"));
        assertEquals("NEW", shown.getString("status"));
        assertEquals("REFER", json(handle(Method.PUT, report, admin(), "status=REFER")).getJSONObject("report").getString("status"));
        // referred is no status name, so the report keeps REFER.
        assertEquals("REFER", json(handle(Method.PUT, report, admin(), "status=referred")).getJSONObject("report").getString("status"));
        assertEquals(200, handle(Method.DELETE, report, admin(), null).getStatus().getCode());
        // DELETE trashes the report, and it can still be read with status TRASH.
        assertEquals("TRASH", json(handle(Method.GET, report, admin(), null)).getJSONObject("report").getString("status"));
    }

    @Test
    public void anImageIsServedByContentUidAndImageType() throws Exception {
        // Slot 0 takes the uid of the single image content in the shipped environment, slot 1 the
        // uid of a text content in that environment for the negative case.
        String[] contentUid = new String[2];
        Engine.runInEvent(new Runnable() {
            public void run() {
                contentUid[0] = (String) entityManager()
                        .createQuery("SELECT ic.content.uid FROM ImageContent ic WHERE ic.content.environment.name = 'Content Virgin Environment'")
                        .getSingleResult();
                contentUid[1] = (String) entityManager()
                        .createQuery("SELECT c.uid FROM Content c WHERE c.valueTextShort = 'Jo Bloggs' AND c.environment.name = 'Content Virgin Environment'")
                        .getSingleResult();
            }
        });
        String thumb = "/admin/images/" + contentUid[0] + "/thumb";
        // MediaType.ALL replaces the JSON default of handle, so the JPEG body can be chosen.
        Response image = handle(Method.GET, thumb, admin(), null, MediaType.ALL);
        assertEquals(200, image.getStatus().getCode());
        assertEquals(MediaType.IMAGE_JPEG, image.getEntity().getMediaType());
        // ImageIO.read returns null for bytes it cannot decode, so a positive width proves the
        // body is a readable image.
        BufferedImage read = ImageIO.read(image.getEntity().getStream());
        assertTrue(read.getWidth() > 0);
        assertEquals(404, handle(Method.GET, "/admin/images/NOSUCHUID/thumb", admin(), null, MediaType.ALL).getStatus().getCode());
        // the uid of a content that is no image
        assertEquals(404, handle(Method.GET, "/admin/images/" + contentUid[1] + "/thumb", admin(), null, MediaType.ALL).getStatus().getCode());
        // The 401 and 403 checks are repeated with MediaType.ALL so they also hold for the image
        // media type.
        assertEquals(401, handle(Method.GET, thumb, null, null, MediaType.ALL).getStatus().getCode());
        assertEquals(403, handle(Method.GET, thumb, anonymous(), null, MediaType.ALL).getStatus().getCode());
    }

    /**
     * A trivium created by a guest (who becomes a new anonymous user), with an optional nickname;
     * the JSON of the new content and relationship.
     */
    private static JSONObject create(String value, String nickName) throws Exception {
        // The value also serves as the name, and the form text is sent without URL encoding, so
        // spaces and commas go through as they are.
        String form = "value=" + value + "&name=" + value + (nickName == null ? "" : "&nickName=" + nickName);
        // Null headers post as a guest, who becomes a new anonymous user.
        Response response = handle(Method.POST, "/trivia", null, form);
        assertEquals(200, response.getStatus().getCode());
        return json(response);
    }

    /** The headers of a new anonymous user: its auth token, from creating a trivium as a guest. */
    private static Form anonymous() {
        // Each call posts another Anonymous fact, so every call yields a different anonymous user.
        Response response = handle(Method.POST, "/trivia", null, "value=Anonymous fact&name=Anonymous fact");
        Form headers = new Form();
        // The token is read from the raw response headers that Restlet keeps under the
        // org.restlet.http.headers attribute.
        headers.add("X-Auth-Token", ((Form) response.getAttributes().get("org.restlet.http.headers")).getFirstValue("X-Auth-Token"));
        return headers;
    }

    /**
     * Basic credentials for the admin account, built by EngineTestSupport.basic.
     */
    private static Form admin() {
        return EngineTestSupport.basic(ADMIN);
    }

    /** The moderation list as a browser asks for it (HTML), with the filter cookie when given. */
    private static Response moderation(Method method, String query, String filterCookie, String form) {
        // The query is appended as it stands, so callers pass an empty string or one starting with
        // a question mark.
        Request request = EngineTestSupport.request(method, SITE + "/admin/content" + query, admin(), MediaType.TEXT_HTML);
        if (filterCookie != null) {
            // With the cookie and no filter query, the stored filter is applied again.
            request.getCookies().add("contentFilterUid", filterCookie);
        }
        if (form != null) {
            request.setEntity(form, MediaType.APPLICATION_WWW_FORM);
        }
        return EngineTestSupport.handle(request);
    }

    /**
     * Reads the relationship status through the admin JSON route, not the public index.
     */
    private static String adminStatus(String relationshipUid) throws Exception {
        return json(handle(Method.GET, "/admin/relationships/" + relationshipUid, admin(), null)).getJSONObject("relationship").getString("status");
    }

    /**
     * Finds the relationship whose second content has this short text in the shipped environment;
     * getSingleResult requires exactly one match.
     */
    private static String relationshipOf(String value) {
        String[] uid = new String[1];
        Engine.runInEvent(new Runnable() {
            public void run() {
                uid[0] = (String) entityManager()
                        .createQuery("SELECT r.uid FROM Relationship r WHERE r.contentB.valueTextShort = :value AND r.environment.name = 'Content Virgin Environment'")
                        .setParameter("value", value).getSingleResult();
            }
        });
        return uid[0];
    }

    /**
     * The public A-Z index of trivia under Q, asked for as a guest.
     */
    private static JSONArray letterQ() throws Exception {
        return json(handle(Method.GET, "/trivia?letter=Q", null, null)).getJSONArray("entries");
    }

    private static String status(JSONObject created) throws Exception {
        return created.getJSONObject("newRelationship").getString("status");
    }

    private static String uid(JSONObject created) throws Exception {
        return created.getJSONObject("newRelationship").getString("uid");
    }

    private static JSONObject json(Response response) throws Exception {
        return new JSONObject(response.getEntity().getText());
    }

    /**
     * JSON is the default Accept type; the second overload lets image and HTML requests set their
     * own.
     */
    private static Response handle(Method method, String uri, Form headers, String form) {
        return handle(method, uri, headers, form, MediaType.APPLICATION_JSON);
    }

    private static Response handle(Method method, String uri, Form headers, String form, MediaType accept) {
        // Null headers are replaced by an empty Form, which is what makes a request
        // unauthenticated.
        return EngineTestSupport.handle(method, SITE + uri, headers == null ? new Form() : headers, form, accept);
    }

    /**
     * A Seam lookup with create set to true, called from inside Engine.runInEvent only.
     */
    private static EntityManager entityManager() {
        return (EntityManager) Component.getInstance("entityManager", true);
    }
}
