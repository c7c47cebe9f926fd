/*
 * Drives the admin REST resources through the engine's router as the admin user, checking status
 * codes and JSON bodies for list, create, show, edit and delete. The engine is started once for
 * the class and its data persists from test to test, so each test creates definitions under names
 * that no other test uses. admin is the single path for authorised calls: it asserts the expected
 * status and parses the body. create wraps admin to return a new uid, and refused replays the same
 * URIs with no credentials and with the anonymous token captured in start.
 */
package com.calberel.content.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calberel.EngineTestSupport;
import com.calberel.content.DefinitionService;
import com.calberel.engine.Engine;
import com.calberel.kiwi.KiwiBeans;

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
 * The admin jobs on definitions, sources and image types, as the admin user sends them to the
 * engine's router: list, create, show, edit and delete, the 400 of a form the code checks, and the
 * refusal of the guest and of an anonymous user.
 */
public class DefinitionAdminJobsTest {

    /**
     * Root of the content definition resources; relationship definitions, kinds and property sheet
     * groups nest beneath a definition's uid.
     */
    private static final String CDS = "/admin/contentDefinitions";

    /** The X-Auth-Token of an anonymous user, made by a guest's opinion. */
    private static String anonymous;

    @BeforeClass
    public static void start() throws Exception {
        EngineTestSupport.start();
        // Reads the path of the first person on the public list, fetched without credentials as
        // the guest.
        String person = new JSONObject(EngineTestSupport.handle(Method.GET, "/people", null).getEntity().getText())
                .getJSONArray("entries").getJSONObject(0).getString("path");
        // A guest opinion of 3 on that person yields an anonymous user, whose token comes back in
        // the raw response headers that Restlet keeps under this attribute.
        Response opinion = EngineTestSupport.handle(Method.POST, "/people/" + person + "/opinions", null, "opinion=3");
        anonymous = ((Form) opinion.getAttributes().get("org.restlet.http.headers")).getFirstValue("X-Auth-Token");
        assertNotNull(anonymous);
    }

    @AfterClass
    public static void stop() {
        EngineTestSupport.stop();
    }

    @Test
    public void contentDefinitions() throws Exception {
        // Only Band's uid is kept; Venue and Gig exist to fill the list.
        String band = create(CDS, "name=Band&plural=Bands&contentType=TEXT_SHORT", "contentDefinition");
        create(CDS, "name=Venue&plural=Venues&contentType=TEXT_SHORT", "contentDefinition");
        create(CDS, "name=Gig&plural=Gigs&contentType=DATE", "contentDefinition");
        // Three forms the code refuses: one with no name, one with an unknown content type, and
        // one with no content type at all.
        admin(Method.POST, CDS, "plural=Nameless&contentType=TEXT_SHORT", 400);
        admin(Method.POST, CDS, "name=Odd&contentType=SHORT", 400);
        admin(Method.POST, CDS, "name=Typeless", 400);
        // the 8 imported and the new ones, 10 a page
        assertEquals(10, admin(Method.GET, CDS, null, 200).getJSONArray("contentDefinitions").length());
        // names pages through the whole list, because the first page holds only ten entries, and
        // other tests may have added more before this one runs.
        String names = names(CDS, "contentDefinitions");
        assertTrue(names, names.contains("|Band|") && names.contains("|Venue|") && names.contains("|Gig|"));

        // The edit sends only plural and subject; the show below proves that name and content type
        // are kept.
        admin(Method.PUT, CDS + "/" + band, "plural=Groups&subject=true", 200);
        JSONObject shown = admin(Method.GET, CDS + "/" + band, null, 200).getJSONObject("contentDefinition");
        assertEquals("Band Groups TEXT_SHORT true", shown.getString("name") + " " + shown.getString("plural") + " "
                + shown.getString("contentType") + " " + shown.getBoolean("subject"));
        refused(CDS, CDS + "/" + band);

        // a browser's delete goes back to the list, the page it came from being gone
        Response deleted = EngineTestSupport.handle(Method.DELETE, CDS + "/" + band, basic(), null, MediaType.TEXT_HTML);
        assertEquals(303, deleted.getStatus().getCode());
        assertEquals("http://" + EngineTestSupport.SERVER + CDS, deleted.getLocationRef().toString());
        // Once deleted, the definition answers 404 to the admin as well.
        admin(Method.GET, CDS + "/" + band, null, 404);
    }

    @Test
    public void relationshipDefinitions() throws Exception {
        // Person and Album come from the imported definitions, looked up by name.
        String person = definitionUid("Person");
        String gig = create(CDS, "name=Concert&plural=Concerts&contentType=DATE", "contentDefinition");
        String list = CDS + "/" + gig + "/relationshipDefinitions";
        // cdto carries the uid of the target content definition; only the MULTIPLE definition's
        // uid is kept for editing.
        String performers = create(list, "relationshipType=MULTIPLE&cdto=" + person, "relationshipDefinition");
        create(list, "relationshipType=ASSOCIATION&cdto=" + definitionUid("Album"), "relationshipDefinition");
        // A form with no relationship type and one with the unknown type MANY are both refused
        // with 400.
        admin(Method.POST, list, "cdto=" + person, 400);
        admin(Method.POST, list, "relationshipType=MANY&cdto=" + person, 400);
        assertEquals(2, admin(Method.GET, list, null, 200).getJSONArray("relationshipDefinitions").length());

        String item = list + "/" + performers;
        // Name, rating and opinion fields land on side A, where the show reads them, while
        // relationshipType stays at the top level.
        admin(Method.PUT, item, "name=Performer&relationshipType=SINGLE&ratingType=OPINIONS_AND_HITS&opinionType=OUT_OF_TEN&opinionLabel=Score", 200);
        JSONObject shown = admin(Method.GET, item, null, 200).getJSONObject("relationshipDefinition");
        JSONObject sideA = shown.getJSONObject("sideA");
        assertEquals("SINGLE Performer OPINIONS_AND_HITS OUT_OF_TEN Score", shown.getString("relationshipType") + " "
                + sideA.getString("name") + " " + sideA.getString("ratingType") + " " + sideA.getString("opinionType")
                + " " + sideA.getString("opinionLabel"));
        refused(list, item);

        // a deleted definition leaves the other end's definition, and the public pages, whole
        assertTrue(admin(Method.GET, CDS + "/" + person, null, 200).toString().contains(performers));
        // Person's definition lists the relationship definition's uid before the delete and not
        // after it.
        admin(Method.DELETE, item, null, 200);
        admin(Method.GET, item, null, 404);
        assertFalse(admin(Method.GET, CDS + "/" + person, null, 200).toString().contains(performers));
        String album = CDS + "/" + definitionUid("Album");
        admin(Method.GET, album, null, 200);
        // Deleting the whole Concert definition, which also held an association to Album, leaves
        // Album readable.
        admin(Method.DELETE, CDS + "/" + gig, null, 200);
        admin(Method.GET, album, null, 200);
        assertEquals(200, EngineTestSupport.handle(Method.GET, "/people/" + firstPerson(), null).getStatus().getCode());
    }

    @Test
    public void relationshipKinds() throws Exception {
        // A fresh Show definition with a MULTIPLE link to Person gives the kinds a parent of their
        // own.
        String gig = create(CDS, "name=Show&plural=Shows&contentType=DATE", "contentDefinition");
        String definition = CDS + "/" + gig + "/relationshipDefinitions/"
                + create(CDS + "/" + gig + "/relationshipDefinitions", "relationshipType=MULTIPLE&cdto=" + definitionUid("Person"), "relationshipDefinition");
        String list = definition + "/relationshipKinds";
        // Headliner is created as the default kind with categories; Support has neither.
        String headliner = create(list, "nameA=Headliner&categoryA=Role&nameB=Headlines&categoryB=Role&default=true", "relationshipKind");
        create(list, "nameA=Support&nameB=Supports", "relationshipKind");
        // A kind with no nameA is refused.
        admin(Method.POST, list, "nameB=Nobody", 400);
        assertEquals(2, admin(Method.GET, list, null, 200).getJSONArray("relationshipKinds").length());

        String item = list + "/" + headliner;
        // The edit form names its fields rknameA and rknameB, not nameA and nameB, and sends no
        // default field; the show afterwards reports defaultKind false.
        admin(Method.PUT, item, "rknameA=Special+guest&rknameB=Special+guests", 200);
        JSONObject shown = admin(Method.GET, item, null, 200).getJSONObject("relationshipKind");
        assertEquals("Special guest Special guests false", shown.getString("nameA") + " " + shown.getString("nameB") + " " + shown.getBoolean("defaultKind"));
        refused(list, item);

        admin(Method.DELETE, item, null, 200);
        admin(Method.GET, item, null, 404);
        // The relationship definition's own JSON embeds its kinds, and one is left after the
        // delete.
        assertEquals(1, admin(Method.GET, definition, null, 200).getJSONObject("relationshipDefinition").getJSONArray("relationshipKinds").length());
    }

    @Test
    public void propertySheets() throws Exception {
        // of a content definition: a new group replaces the old one, and its sheets are edited
        String groups = CDS + "/" + create(CDS, "name=Tour&plural=Tours&contentType=TEXT_SHORT", "contentDefinition") + "/propertySheetGroups";
        assertEquals(0, admin(Method.GET, groups, null, 200).getJSONArray("propertySheetGroups").length());
        // A form with no defaultName is refused.
        admin(Method.POST, groups, "other=x", 400);
        create(groups, "defaultName=default", "propertySheetGroup");
        // Two groups are posted, and the list shows main first, the group that replaced default.
        String group = groups + "/" + create(groups, "defaultName=main", "propertySheetGroup");
        assertEquals("main", admin(Method.GET, groups, null, 200).getJSONArray("propertySheetGroups").getJSONObject(0).getString("defaultName"));
        // Renames the main group to default.
        admin(Method.PUT, group, "defaultName=default", 200);
        String sheets = group + "/propertySheets";
        // %3D encodes '=', so the stored value reads viewers=All.
        String sheet = sheets + "/" + create(sheets, "name=default&val=viewers%3DAll", "propertySheet");
        create(sheets, "name=rss&val=feedDepth%3D2", "propertySheet");
        // A sheet with no name is refused.
        admin(Method.POST, sheets, "val=x%3Dy", 400);
        admin(Method.PUT, sheet, "val=viewers%3DStandard", 200);
        JSONObject shown = admin(Method.GET, sheet, null, 200).getJSONObject("propertySheet");
        assertEquals("default viewers=Standard", shown.getString("name") + " " + shown.getString("value"));
        refused(groups, group);
        refused(sheets, sheet);
        admin(Method.DELETE, sheet, null, 200);
        admin(Method.GET, sheet, null, 404);
        // One of the two sheets remains, and deleting the group then empties the group list.
        assertEquals(1, admin(Method.GET, sheets, null, 200).getJSONArray("propertySheets").length());
        admin(Method.DELETE, group, null, 200);
        assertEquals(0, admin(Method.GET, groups, null, 200).getJSONArray("propertySheetGroups").length());

        // of the relationship definition Root - Person: its sheet rules the public list of people
        String root = definitionUid("Root");
        // Root's own group uid is kept, to show later that deleting the relationship definition's
        // group leaves Root's group alone.
        String rootGroup = admin(Method.GET, CDS + "/" + root, null, 200).getJSONObject("contentDefinition").getJSONObject("propertySheetGroup").getString("uid");
        String rdGroups = CDS + "/" + root + "/relationshipDefinitions/" + relationshipDefinitionUid(root, "Person") + "/propertySheetGroups";
        // The Root to Person relationship definition starts with no group of its own.
        assertEquals(0, admin(Method.GET, rdGroups, null, 200).getJSONArray("propertySheetGroups").length());
        String rdGroup = rdGroups + "/" + create(rdGroups, "defaultName=default", "propertySheetGroup");
        String rdSheet = rdGroup + "/propertySheets/" + create(rdGroup + "/propertySheets", "name=default&val=viewers%3Dadmin", "propertySheet");
        assertEquals(1, admin(Method.GET, rdGroups, null, 200).getJSONArray("propertySheetGroups").length());
        // With viewers=admin the guest gets 401 on the public people list, and with viewers=All it
        // gets 200 again.
        assertEquals(401, EngineTestSupport.handle(Method.GET, "/people", null).getStatus().getCode());
        admin(Method.PUT, rdSheet, "val=viewers%3DAll", 200);
        assertEquals(200, EngineTestSupport.handle(Method.GET, "/people", null).getStatus().getCode());
        admin(Method.DELETE, rdGroup, null, 200);
        assertEquals(rootGroup, admin(Method.GET, CDS + "/" + root, null, 200).getJSONObject("contentDefinition").getJSONObject("propertySheetGroup").getString("uid"));

        // of a relationship definition whose content definition has no group
        String album = definitionUid("Album");
        String imageGroups = CDS + "/" + album + "/relationshipDefinitions/" + relationshipDefinitionUid(album, "Image") + "/propertySheetGroups";
        // A group and a sheet can still be made here, and each list then holds one.
        String imageSheets = imageGroups + "/" + create(imageGroups, "defaultName=default", "propertySheetGroup") + "/propertySheets";
        create(imageSheets, "name=default&val=neighbourPadding%3D3", "propertySheet");
        assertEquals(1, admin(Method.GET, imageGroups, null, 200).getJSONArray("propertySheetGroups").length());
        assertEquals(1, admin(Method.GET, imageSheets, null, 200).getJSONArray("propertySheets").length());
    }

    @Test
    public void contentSources() throws Exception {
        String list = "/admin/contentSources";
        // %2C encodes a comma, so groups is stored as press,tv.
        String bbc = create(list, "name=BBC&groups=press%2Ctv&official=true", "contentSource");
        create(list, "name=Wikipedia", "contentSource");
        // A source with no name is refused.
        admin(Method.POST, list, "groups=fans", 400);
        String names = names(list, "contentSources");
        assertTrue(names, names.contains("|BBC|") && names.contains("|Wikipedia|"));

        String item = list + "/" + bbc;
        // Editing only official keeps name and groups, as the show confirms.
        admin(Method.PUT, item, "official=false", 200);
        JSONObject shown = admin(Method.GET, item, null, 200).getJSONObject("contentSource");
        assertEquals("BBC press,tv false", shown.getString("name") + " " + shown.getString("groups") + " " + shown.getBoolean("official"));
        refused(list, item);
        admin(Method.DELETE, item, null, 200);
        admin(Method.GET, item, null, 404);
    }

    @Test
    public void imageTypes() throws Exception {
        String list = "/admin/imageTypes";
        // small is created with default and original set to false, while large leaves them out.
        String small = create(list, "key=small&name=Small&width=120&height=90&default=false&original=false", "imageType");
        create(list, "key=large&name=Large&width=800&height=600", "imageType");
        // A form with no name and no height is refused.
        admin(Method.POST, list, "key=nameless&width=10", 400);
        String names = names(list, "imageTypes");
        assertTrue(names, names.contains("|Small|") && names.contains("|Large|"));

        String item = list + "/" + small;
        // Only height and default change, and width stays at 120.
        admin(Method.PUT, item, "height=100&default=true", 200);
        JSONObject shown = admin(Method.GET, item, null, 200).getJSONObject("imageType");
        assertEquals("small Small 120x100 true", shown.getString("key") + " " + shown.getString("name") + " "
                + shown.getInt("width") + "x" + shown.getInt("height") + " " + shown.getBoolean("default"));
        refused(list, item);
        admin(Method.DELETE, item, null, 200);
        admin(Method.GET, item, null, 404);
    }

    /**
     * The guest and an anonymous user may neither list nor see, and the anonymous user may not
     * create, edit or delete.
     */
    private static void refused(String list, String item) throws Exception {
        // Request headers that carry the anonymous token.
        Form token = new Form();
        token.add("X-Auth-Token", anonymous);
        // Each URI answers 401 with no credentials and 403 with the token, so the token is
        // recognised but lacks the right.
        for (String uri : new String[]{list, item}) {
            assertEquals(uri, 401, EngineTestSupport.handle(Method.GET, uri, null).getStatus().getCode());
            assertEquals(uri, 403, EngineTestSupport.handle(Method.GET, uri, token, null, MediaType.APPLICATION_JSON).getStatus().getCode());
        }
        // The body fills the name fields of several kinds of object at once, so the refusal does
        // not come from a missing name.
        assertEquals(403, EngineTestSupport.handle(Method.POST, list, token, "name=x&nameA=x&defaultName=x", MediaType.APPLICATION_JSON).getStatus().getCode());
        assertEquals(403, EngineTestSupport.handle(Method.PUT, item, token, "name=x", MediaType.APPLICATION_JSON).getStatus().getCode());
        assertEquals(403, EngineTestSupport.handle(Method.DELETE, item, token, null, MediaType.APPLICATION_JSON).getStatus().getCode());
        assertEquals(401, EngineTestSupport.handle(Method.DELETE, item, null).getStatus().getCode());
        // A final admin GET proves the refused deletes left the item in place.
        admin(Method.GET, item, null, 200);
    }

    /** POSTs the form as the admin and gives the uid of the new object under key. */
    private static String create(String list, String form, String key) throws Exception {
        return admin(Method.POST, list, form, 200).getJSONObject(key).getString("uid");
    }

    private static JSONObject admin(Method method, String uri, String form, int status) throws Exception {
        // Sends the admin's credentials; a wrong status fails with the method, URI and form in the
        // message.
        Response response = EngineTestSupport.handle(method, uri, EngineTestSupport.ADMIN, form);
        assertEquals(method + " " + uri + " " + form, status, response.getStatus().getCode());
        // A response with no entity gives null, which callers that check only the status ignore.
        return response.getEntity() == null ? null : new JSONObject(response.getEntity().getText());
    }

    /** The names on every page of the list, each between bars, e.g. "|Album||Band|". */
    private static String names(String list, String key) throws Exception {
        StringBuilder names = new StringBuilder();
        // The first call reads only the pager's page count, and pages 1 to that count are then
        // fetched in turn.
        int pages = admin(Method.GET, list, null, 200).getJSONObject("pager").getInt("pages");
        for (int page = 1; page <= pages; page++) {
            JSONArray items = admin(Method.GET, list + "?page=" + page, null, 200).getJSONArray(key);
            for (int i = 0; i < items.length(); i++) {
                // Bars around each name keep a contains check from matching part of a longer name.
                names.append('|').append(items.getJSONObject(i).getString("name")).append('|');
            }
        }
        return names.toString();
    }

    private static Form basic() {
        // Basic credentials for the admin, used where the test sets the media type itself.
        return EngineTestSupport.basic(EngineTestSupport.ADMIN);
    }

    private static String definitionUid(String name) {
        // A one-element array carries the uid out of the Runnable, which cannot return a value.
        String[] uid = new String[1];
        Engine.runInEvent(new Runnable() {
            public void run() {
                // Looks the name up in the imported environment inside an engine event.
                uid[0] = ((DefinitionService) Component.getInstance("definitionService", true))
                        .getContentDefinitionByName(KiwiBeans.getEnvironmentService().getEnvironmentByName("Content Virgin Environment"), name).getUid();
            }
        });
        return uid[0];
    }

    /** The uid of the relationship definition from the content definition to the named one. */
    private static String relationshipDefinitionUid(String contentDefinitionUid, String to) throws Exception {
        JSONArray definitions = admin(Method.GET, CDS + "/" + contentDefinitionUid + "/relationshipDefinitions", null, 200).getJSONArray("relationshipDefinitions");
        for (int i = 0; i < definitions.length(); i++) {
            // Matches on the name of side B's content definition, and the first match wins.
            if (to.equals(definitions.getJSONObject(i).getJSONObject("sideB").getJSONObject("contentDefinition").getString("name"))) {
                return definitions.getJSONObject(i).getString("uid");
            }
        }
        // No match fails the test outright.
        throw new AssertionError("no relationship definition to " + to);
    }

    private static String firstPerson() throws Exception {
        // Path of the first entry on the public people list, read as the guest.
        return new JSONObject(EngineTestSupport.handle(Method.GET, "/people", null).getEntity().getText())
                .getJSONArray("entries").getJSONObject(0).getString("path");
    }
}
