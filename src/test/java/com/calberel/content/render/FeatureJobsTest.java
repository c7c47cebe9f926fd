/*
 * Tests the render jobs through requests handed to the engine by EngineTestSupport, against one
 * engine started once for the whole class. start must run first: it boots the engine and stores Jo
 * Bloggs' path in jo, which the sighting, report and image tests build their paths from. The
 * request helpers (get, post, opinion, send, multipart) build requests, and text, json, xml,
 * values and results read the answers. Database checks run inside Engine.runInEvent, so that the
 * Seam entityManager component can be looked up. Items one test creates stay in the shared data
 * for the tests that follow.
 */
package com.calberel.content.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calberel.EngineTestSupport;
import com.calberel.content.OpinionService;
import com.calberel.content.Relationship;
import com.calberel.content.Report;
import com.calberel.content.ReportStatus;
import com.calberel.engine.Engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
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
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.resource.InputRepresentation;
import org.restlet.resource.Representation;
import org.restlet.resource.StringRepresentation;

/**
 * The render jobs around an item, through the engine's router: the directory and its feed, local
 * properties, opinions with the scheduled persist and calculate, reports, sightings and locations,
 * and images. Data comes from the shipped export/ tree (Jo Bloggs with dated profiles, sightings
 * with locations and an album) and from requests.
 */
public class FeatureJobsTest {

    /**
     * Credentials of the admin user, passed wherever a job needs authorisation; passing null
     * instead sends the request without credentials, which the protected jobs answer with 401.
     */
    private static final String ADMIN = EngineTestSupport.ADMIN;

    /**
     * Path of Jo Bloggs' person item, built as "/people/" plus the directory entry's path; it is
     * written once in start and only read afterwards.
     */
    private static String jo;

    @BeforeClass
    public static void start() throws Exception {
        // The engine has to be running before the directory lookup on the next line can be
        // answered.
        EngineTestSupport.start();
        // Takes the first entry of the search; the directory test shows that a search for Jo
        // Bloggs returns that person alone.
        jo = "/people/" + json(get("/directory/people?search=Jo+Bloggs")).getJSONArray("entries").getJSONObject(0).getString("path");
    }

    @AfterClass
    public static void stop() {
        EngineTestSupport.stop();
    }

    @Test
    public void theDirectorySearchesSortsExcludesPagesAndFeedsTheLatestAdditions() throws Exception {
        // The two words each match one of the two people, and the default order is ascending by
        // name, so Ann comes before Jo; sortOrder=DESC on the next line reverses it.
        assertEquals("[Ann Other, Jo Bloggs]", values(get("/directory/people?search=bloggs+other")));
        assertEquals("[Jo Bloggs, Ann Other]", values(get("/directory/people?search=bloggs+other&sortOrder=DESC")));
        assertEquals("[Jo Bloggs]", values(get("/directory/people?search=jo+bloggs")));
        // excludeUIDs takes the relationship uid from the entry, not its path, so that uid is read
        // here before the next search leaves Jo out.
        String joUid = json(get("/directory/people?search=Jo+Bloggs")).getJSONArray("entries").getJSONObject(0).getString("relationshipUid");
        assertEquals("[Ann Other]", values(get("/directory/people?search=bloggs+other&excludeUIDs=" + joUid)));
        // 21 people, so with 20 entries to a page the search gives a full first page and a second
        // page holding one entry, as the next three asserts check.
        for (int i = 1; i <= 21; i++) {
            post("/people", ADMIN, "name=Pager+Person+" + i);
        }
        JSONObject first = json(get("/directory/people?search=Pager"));
        assertEquals(20, first.getJSONArray("entries").length());
        assertEquals(2, first.getJSONObject("pager").getInt("pages"));
        assertEquals(1, json(get("/directory/people?search=Pager&page=2")).getJSONArray("entries").length());
        // newest first by the profiles' creation dates; people added without one are not in it
        String feed = text(get("/directory/people?view=rss"));
        assertTrue(feed.indexOf("<title>Ann Other</title>") < feed.indexOf("<title>Jo Bloggs</title>"));
        assertFalse(feed.contains("Pager Person"));
        // Asking for HTML instead of JSON renders each directory entry as a link whose text ends
        // with the person's name.
        assertTrue(text(EngineTestSupport.handle(Method.GET, "/directory/people?search=Ann", new Form(), null, MediaType.TEXT_HTML)).contains("Ann Other</a>"));
        // A directory name with no definition behind it answers 404, not an empty list.
        assertEquals(404, get("/directory/nothing").getStatus().getCode());
    }

    @Test
    public void localPropertiesAreShownAndSetWithAllThreePermissions() throws Exception {
        // The new person's path is built from the uid of newContent, not of newRelationship.
        String person = "/people/" + json(post("/people", ADMIN, "name=Pia+Props")).getJSONObject("newContent").getString("uid");
        String properties = person + "/properties";
        // A guest may not set properties, and the refused set leaves none stored, as the next line
        // shows.
        assertEquals(401, post(properties, null, "propertyName0=viewers&propertyValue0=admin").getStatus().getCode());
        assertEquals(0, json(get(properties)).getJSONArray("localProperties").length());
        // The set is for the mobile view, and its second pair has an empty name, so only
        // feedDepth=1 is stored and returned.
        JSONObject set = json(post(properties + "?view=mobile", ADMIN, "view=mobile&propertyName0=feedDepth&propertyValue0=1&propertyName1=&propertyValue1=x"));
        assertEquals(1, set.getJSONArray("localProperties").length());
        assertEquals("1", set.getJSONArray("localProperties").getJSONObject(0).getString("value"));
        // A GET without a view name reads the default view's properties, so the mobile set does
        // not show here.
        assertEquals(0, json(get(properties)).getJSONArray("localProperties").length());
        // local properties layer over the definitions': here only admin may view the item
        post(properties, ADMIN, "propertyName0=viewers&propertyValue0=admin");
        // With viewers set to admin, a guest GET of the item is refused while the same GET with
        // admin credentials on the next line succeeds.
        assertEquals(401, get(person).getStatus().getCode());
        assertEquals(200, EngineTestSupport.handle(Method.GET, person, ADMIN).getStatus().getCode());
        // An unknown item answers 404 rather than an empty property list.
        assertEquals(404, get("/people/nobody/properties").getStatus().getCode());
        // a first set without a view name is the default view's
        String other = "/people/" + json(post("/people", ADMIN, "name=Pia+Plain")).getJSONObject("newContent").getString("uid");
        // An empty view field counts as no view name, so viewers=admin lands in the default view
        // and the guest GET below is refused.
        post(other + "/properties", ADMIN, "view=&propertyName0=viewers&propertyValue0=admin");
        assertEquals(401, get(other).getStatus().getCode());
    }

    @Test
    public void opinionsAreScoredByAddressStoredOnScheduleAndShown() throws Exception {
        JSONObject created = json(post("/people", ADMIN, "name=Otto+Opinion"));
        String person = "/people/" + created.getJSONObject("newContent").getString("uid");
        // Opinions are stored against the relationship, so its uid is kept for the database checks
        // at the end.
        String relationshipUid = created.getJSONObject("newRelationship").getString("uid");
        // Three addresses give 4, 2 and the inaccurate marker -101, and each is accepted.
        assertEquals(200, opinion(person, "4", "10.0.0.1").getStatus().getCode());
        assertEquals(200, opinion(person, "2", "10.0.0.2").getStatus().getCode());
        assertEquals(200, opinion(person, "-101", "10.0.0.3").getStatus().getCode());
        // one opinion per address; the value must be in the type's range (out of five)
        assertEquals(400, opinion(person, "5", "10.0.0.1").getStatus().getCode());
        // 9 is outside the range, and "lots" on the next line is not a number, so both answer 400
        // from an address that has given no opinion yet.
        assertEquals(400, opinion(person, "9", "10.0.0.4").getStatus().getCode());
        assertEquals(400, opinion(person, "lots", "10.0.0.4").getStatus().getCode());
        // sightings take no opinions
        assertEquals(404, opinion(sighting("Soho Square"), "3", "10.0.0.5").getStatus().getCode());

        // persist stores the opinions the service holds, and calculate then works out the scores;
        // each runs in its own event, in this order, before the item is read.
        Engine.runInEvent(new Runnable() {
            public void run() {
                ((OpinionService) Component.getInstance("opinionService", true)).persist();
            }
        });
        Engine.runInEvent(new Runnable() {
            public void run() {
                ((OpinionService) Component.getInstance("opinionService", true)).calculate();
            }
        });
        JSONObject sideA = json(get(person)).getJSONObject("contentTree").getJSONObject("relationship").getJSONObject("sideA");
        // the inaccurate marker is counted apart, not in the mean
        assertEquals("3.00", sideA.getString("opinionScore"));
        assertEquals("2", sideA.getString("opinionCount"));
        Engine.runInEvent(new Runnable() {
            public void run() {
                // The marker shows up instead as one inaccurate count on side A.
                assertEquals(1, relationship(relationshipUid).getInaccurateCountA().intValue());
                // each opinion is the anonymous user's that the guest became, not the guest's
                assertEquals("[ANONYMOUS, ANONYMOUS, ANONYMOUS]", entityManager().createQuery(
                        "SELECT o.user.type FROM Opinion o WHERE o.relationship.uid = :uid")
                        .setParameter("uid", relationshipUid).getResultList().toString());
            }
        });
    }

    @Test
    public void reportsAreStoredUnderTheRulesUnlessOfficialOrIncomplete() throws Exception {
        // a guest's person comes from the non-official source of anonymous users
        JSONObject created = json(post("/people", null, "name=Rita+Reported"));
        String reports = "/people/" + created.getJSONObject("newContent").getString("uid") + "/reports";
        String relationshipUid = created.getJSONObject("newRelationship").getString("uid");
        // A complete report with two reason values and optIn=on is stored with its reasons joined
        // by a comma and opt-in set, as the checks below read back.
        assertEquals(200, post(reports, null, "name=Rep+Orter&email=rep@example.com&reason=spam&reason=rude&details=Made+up&optIn=on").getStatus().getCode());
        // Without an email, or without a name on the next line, the report is refused with 400.
        assertEquals(400, post(reports, null, "name=Rep+Orter&reason=spam").getStatus().getCode());
        assertEquals(400, post(reports, null, "email=rep@example.com&reason=spam").getStatus().getCode());
        // A complete report on Jo Bloggs, who comes from the export data and not from a guest, is
        // refused.
        assertEquals(400, post(jo + "/reports", null, "name=Rep+Orter&email=rep@example.com&reason=spam").getStatus().getCode());
        // The reports route takes posts only, so a GET answers 405.
        assertEquals(405, get(reports).getStatus().getCode());
        Engine.runInEvent(new Runnable() {
            public void run() {
                // getSingleResult throws unless exactly one report exists, so this also checks
                // that only the first request above was stored.
                Report report = (Report) entityManager().createQuery("SELECT r FROM Report r WHERE r.relationship.uid = :uid")
                        .setParameter("uid", relationshipUid).getSingleResult();
                assertEquals("spam,rude", report.getReasons());
                assertTrue(report.isOptIn());
                assertEquals(ReportStatus.NEW, report.getStatus());
                // The relationship's report count is raised by the stored report only.
                assertEquals(1, relationship(relationshipUid).getReportCount().intValue());
            }
        });
    }

    @Test
    public void sightingsListTheNearestAndAreSearchedNearby() throws Exception {
        String soho = sighting("Soho Square");
        // Taking the page from the "Nearest sightings" heading onward keeps the check to that
        // list; if the heading is missing, indexOf gives -1 and substring throws.
        String page = text(EngineTestSupport.handle(Method.GET, soho, new Form(), null, MediaType.TEXT_HTML));
        String nearest = page.substring(page.indexOf("Nearest sightings"));
        // The nearest list has the other London sighting but neither the far one nor the sighting
        // itself.
        assertTrue(nearest.contains("Covent Garden") && !nearest.contains("Manchester") && !nearest.contains("Soho Square"));

        String search = jo + "/sightings?view=search";
        // The results helper sorts the values, so only which sightings match is checked, not their
        // order.
        assertEquals("[Jo Bloggs seen in Covent Garden, Jo Bloggs seen in Soho Square]",
                results(post(search, null, "searchStr=Soho&latitude=51.513&longitude=-0.131")));
        assertEquals("[Jo Bloggs seen in Manchester]", results(post(search, null, "searchStr=Manchester&latitude=53.48&longitude=-2.24")));
        // A search with no sighting close to the given point returns an empty list, not an error.
        assertEquals("[]", results(post(search, null, "searchStr=Paris&latitude=48.85&longitude=2.35")));
        // A search string without a latitude and longitude answers 400.
        assertEquals(400, post(search, null, "searchStr=Soho").getStatus().getCode());

        // The sighting's location item is at the fixed path segment "instance" below its
        // locations.
        JSONObject location = json(get(soho + "/locations/instance")).getJSONObject("contentTree").getJSONObject("content");
        assertEquals("Soho", location.getJSONObject("extension").getString("town"));
        // The sighting uid is the last segment of its path.
        String sightingUid = soho.substring(soho.lastIndexOf('/') + 1);
        // Searching around a sighting takes the search string from its location's town and country
        // and leaves that sighting out of the results.
        JSONObject around = json(post(search, null, "sightingUID=" + sightingUid + "&locationUID=" + location.getString("uid")));
        assertEquals("Soho, United Kingdom", around.getJSONObject("searchResults").getString("searchString"));
        assertEquals("[Jo Bloggs seen in Covent Garden]", results(around));
        // Uids that match nothing answer 400.
        assertEquals(400, post(search, null, "sightingUID=NOPE&locationUID=NOPE").getStatus().getCode());
        assertTrue(text(EngineTestSupport.handle(Method.GET, soho + "/locations", new Form(), null, MediaType.TEXT_HTML))
                .contains("/locations/instance\">Soho, United Kingdom</a>"));
        // The XML renderings of the sighting, its locations and the location item all carry the
        // town; the item also carries its coordinates.
        assertTrue(xml(soho).contains("<town>Soho</town>"));
        assertTrue(xml(soho + "/locations").contains("<town>Soho</town>"));
        String instance = xml(soho + "/locations/instance");
        assertTrue(instance.contains("<town>Soho</town>") && instance.contains("<latitude>") && instance.contains("<longitude>"));
    }

    @Test
    public void imagesAreUploadedScaledReplacedAndDeletedBySize() throws Exception {
        // The path of the first of Jo's albums, plus "/images", is the route that uploads go to.
        String images = json(get(jo)).getJSONObject("contentTree").getJSONObject("sections").getJSONObject("albums")
                .getJSONArray("items").getJSONObject(0).getString("path") + "/images";
        // A 300x200 JPEG with a description field is stored as the original size.
        JSONObject uploaded = json(send(Method.POST, images, ADMIN, multipart(jpeg(300, 200), "image/jpeg", "description", "Red")));
        String image = uploaded.getString("path");
        assertEquals("original", uploaded.getJSONObject("image").getJSONObject("imageType").getString("key"));
        // The upload finishes within the request, so its progress already reads 100.
        assertEquals(100, json(get(image + "?view=progress")).getJSONObject("progress").getInt("percentage"));

        Response original = get(image + "?view=image&type=original");
        assertEquals(MediaType.IMAGE_JPEG, original.getEntity().getMediaType());
        assertEquals(300, picture(original).getWidth());
        // the thumbnail is made from the original on first request and kept
        assertEquals(1, images(image));
        BufferedImage thumb = picture(get(image + "?view=image&type=thumb"));
        // Scaling 300x200 to about 100 wide gives 100 * 200 / 300 = 66.7 high, so the bounds allow
        // a width of 99 or 100 and a height of at most 67.
        assertTrue(thumb.getWidth() <= 100 && thumb.getWidth() >= 99 && thumb.getHeight() <= 67);
        assertEquals(2, images(image));
        assertTrue(text(EngineTestSupport.handle(Method.GET, image, new Form(), null, MediaType.TEXT_HTML)).contains("?view=image&type=thumb"));
        assertTrue(xml(images).contains("<ImageContent"));
        assertTrue(xml(image).contains("<AcceptedTsandCs>"));

        // replacing needs the terms accepted and an image; a refusal says why on the next page
        assertEquals(400, send(Method.PUT, image + "?type=original", ADMIN, multipart(png(), "image/png")).getStatus().getCode());
        Response notImage = send(Method.PUT, image + "?type=original", ADMIN,
                multipart("not an image".getBytes(StandardCharsets.UTF_8), "text/plain", "acceptTsAndCs", "true"));
        assertEquals(400, notImage.getStatus().getCode());
        // The refusal's reason is given by the next request that carries the refused response's
        // cookies, as the feedback error.
        assertEquals("invalidImage", json(EngineTestSupport.getWithCookies(images, notImage)).getJSONObject("feedback").getString("error"));
        assertEquals(200, send(Method.PUT, image + "?type=original", ADMIN, multipart(png(), "image/png", "acceptTsAndCs", "true")).getStatus().getCode());
        // After the accepted replacement the original is served as PNG.
        assertEquals(MediaType.IMAGE_PNG, get(image + "?view=image&type=original").getEntity().getMediaType());

        // one size at a time; it is made again from the original when asked for
        assertEquals(401, EngineTestSupport.handle(Method.DELETE, image + "?type=thumb", null).getStatus().getCode());
        assertEquals(200, EngineTestSupport.handle(Method.DELETE, image + "?type=thumb", ADMIN).getStatus().getCode());
        // Deleting the thumbnail leaves the original alone, and the next GET of the thumbnail
        // makes it again.
        assertEquals(1, images(image));
        assertEquals(200, get(image + "?view=image&type=thumb").getStatus().getCode());
        EngineTestSupport.handle(Method.DELETE, image + "?type=thumb", ADMIN);
        EngineTestSupport.handle(Method.DELETE, image + "?type=original", ADMIN);
        // Once the original is deleted as well, the image item itself answers 404.
        assertEquals(404, get(image).getStatus().getCode());
    }

    // Helpers

    private static Response get(String uri) {
        // A guest GET, with no credentials.
        return EngineTestSupport.handle(Method.GET, uri, null);
    }

    /**
     * Sends the form as the POST body, with these credentials or, when they are null, none.
     */
    private static Response post(String uri, String credentials, String form) {
        return EngineTestSupport.handle(Method.POST, uri, credentials, form);
    }

    private static Response opinion(String item, String value, String address) {
        // The client address is set as well because the opinions job refuses a second opinion from
        // the same address.
        return send(Method.POST, item + "/opinions", null, new StringRepresentation("opinion=" + value, MediaType.APPLICATION_WWW_FORM), address);
    }

    private static Response send(Method method, String uri, String credentials, Representation entity) {
        // Requests that give no address come from 127.0.0.1.
        return send(method, uri, credentials, entity, "127.0.0.1");
    }

    /**
     * A request asking for JSON with this entity, from this client address.
     */
    private static Response send(Method method, String uri, String credentials, Representation entity, String address) {
        Request request = EngineTestSupport.request(method, uri, EngineTestSupport.basic(credentials), MediaType.APPLICATION_JSON);
        // The engine sees this as the client's address, and the opinion tests rely on it to tell
        // one opinion from another.
        request.getClientInfo().setAddress(address);
        request.setEntity(entity);
        return EngineTestSupport.handle(request);
    }


    /**
     * A multipart/form-data entity with the file in the field "file", then the name/value fields.
     */
    private static Representation multipart(byte[] file, String contentType, String... fields) throws Exception {
        // The time in nanoseconds keeps each boundary unique within the run; the bytes of a
        // generated image could still contain it, though that is unlikely.
        String boundary = "featureJobs" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // fields are read in name/value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < fields.length; i += 2) {
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
                    + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        // The file part always goes after the plain fields, under the name "file" and with the
        // fixed file name "upload".
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\n"
                + "Content-Type: " + contentType + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(file);
        // The closing boundary ends with "--", which marks the end of the body.
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        Representation entity = new InputRepresentation(new ByteArrayInputStream(body.toByteArray()),
                new MediaType("multipart/form-data; boundary=" + boundary));
        // The size is set from the built body so that the request gives the entity's length.
        entity.setSize(body.size());
        return entity;
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An all-black image of the given size; only its format and size matter to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpeg", out);
        return out.toByteArray();
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 120x80 PNG, used as the replacement for the JPEG original.
        ImageIO.write(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private static BufferedImage picture(Response response) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.getEntity().write(out);
        // ImageIO.read returns null for bytes it cannot decode, so a wrong answer shows up as a
        // NullPointerException in the caller.
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * The number of stored sizes of the image item at this path.
     */
    private static long images(String image) {
        // A one-element array, because the anonymous Runnable can write to an array element but
        // not to a local variable.
        long[] count = new long[1];
        // The image item's uid is the last segment of its path.
        String uid = image.substring(image.lastIndexOf('/') + 1);
        Engine.runInEvent(new Runnable() {
            public void run() {
                count[0] = (Long) entityManager().createQuery(
                        "SELECT count(i) FROM Image i WHERE i.imageContent.content.uid = :uid").setParameter("uid", uid).getSingleResult();
            }
        });
        return count[0];
    }

    /**
     * The path of Jo Bloggs' sighting whose value ends with this place.
     */
    private static String sighting(String place) throws Exception {
        JSONArray items = json(get(jo)).getJSONObject("contentTree").getJSONObject("sections").getJSONObject("sightings").getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getJSONObject("content").getString("value").endsWith(place)) {
                return items.getJSONObject(i).getString("path");
            }
        }
        // Throwing AssertionError makes missing data fail the test with the name of the place.
        throw new AssertionError("No sighting in " + place);
    }

    private static String results(Response response) throws Exception {
        return results(json(response));
    }

    private static String results(JSONObject json) throws Exception {
        JSONArray items = json.getJSONObject("searchResults").getJSONArray("items");
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < items.length(); i++) {
            values.add(items.getJSONObject(i).getJSONObject("content").getString("value"));
        }
        // Sorted, so search tests do not depend on the order the engine returns matches in.
        Collections.sort(values);
        return values.toString();
    }

    private static String values(Response response) throws Exception {
        JSONArray entries = json(response).getJSONArray("entries");
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < entries.length(); i++) {
            // Unlike results, the entries keep the order of the response, which the directory sort
            // tests depend on.
            values.add(entries.getJSONObject(i).getString("value"));
        }
        return values.toString();
    }

    private static Relationship relationship(String uid) {
        // getSingleResult throws when no relationship, or more than one, has the uid; callers run
        // it inside Engine.runInEvent.
        return (Relationship) entityManager().createQuery("SELECT r FROM Relationship r WHERE r.uid = :uid")
                .setParameter("uid", uid).getSingleResult();
    }

    private static EntityManager entityManager() {
        // The Seam component lookup needs an active context, so every caller is inside
        // Engine.runInEvent.
        return (EntityManager) Component.getInstance("entityManager", true);
    }

    /**
     * The body of a GET asking for XML, which must answer 200.
     */
    private static String xml(String uri) throws Exception {
        Response response = EngineTestSupport.handle(Method.GET, uri, new Form(), null, MediaType.APPLICATION_XML);
        // Anything but 200 fails here, before the body is read.
        assertEquals(200, response.getStatus().getCode());
        return text(response);
    }

    private static String text(Response response) throws Exception {
        // A response without an entity reads as the empty string.
        return response.getEntity() == null ? "" : response.getEntity().getText();
    }

    private static JSONObject json(Response response) throws Exception {
        // An empty or non-JSON body throws a JSONException, which fails the test.
        return new JSONObject(text(response));
    }
}
