/*
 * Tests the engine's life cycle: an engine started once for the class with "-export" answers
 * requests for both environments' sites, checks logins, tokens and admin routes, and is then
 * stopped and started again. Checks on stored data run inside Engine.runInEvent so that Seam
 * components such as entityManager can be looked up. secondStartFindsTheDataAndRunsTheSchedules
 * scores an opinion, clears the content index cache, stops the running engine and starts a
 * subclass of ContentEngine, then stops that and starts a plain one, so an engine is left running
 * for stop in @AfterClass. The helpers wrap EngineTestSupport.handle and the queries for people,
 * spam words and opinions.
 */
package com.calberel.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calberel.EngineTestSupport;
import com.calberel.content.ContentDefinition;
import com.calberel.content.ContentEngine;
import com.calberel.content.DefinitionService;
import com.calberel.content.OpinionService;
import com.calberel.content.Relationship;
import com.calberel.content.Word;
import com.calberel.content.WordService;
import com.calberel.content.WordType;
import com.calberel.content.index.ContentIndexService;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.KiwiBeans;
import com.calberel.kiwi.User;
import com.calberel.kiwi.auth.AuthService;
import com.calberel.utils.cache.CacheHelper;

import java.io.File;
import java.util.List;

import javax.persistence.EntityManager;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Response;

/**
 * The engine's life cycle through ContentEngine: a start with -initialise on a copy of the
 * repository's export/ tree loads both environments, serves their sites (requests handed to the
 * root restlet in-process), and a stop and a second start without -initialise find the data again.
 */
public class EngineTest {

    private static final String SERVER = EngineTestSupport.SERVER;
    /**
     * ADMIN holds "admin:" followed by the password, so dropping its first six characters leaves
     * the password; for example "admin:pw".substring(6) gives "pw".
     */
    private static final String PASSWORD = EngineTestSupport.ADMIN.substring(6);
    /**
     * Index 0 is served on SERVER and index 1 on "demo." + SERVER, as
     * initialiseLoadsBothEnvironments checks.
     */
    private static final String[] ENVIRONMENTS = {"Content Virgin Environment", "Content Demo Environment"};

    @BeforeClass
    public static void startWithInitialise() throws Exception {
        // "-export" asks the engine to write out its definitions once started, which the check on
        // Person.xml relies on.
        EngineTestSupport.start("-export");
    }

    @AfterClass
    public static void stop() {
        EngineTestSupport.stop();
    }

    @Test
    public void initialiseLoadsBothEnvironments() {
        Engine.runInEvent(new Runnable() {
            public void run() {
                AuthService authService = (AuthService) Component.getInstance("authService", true);
                DefinitionService definitionService = (DefinitionService) Component.getInstance("definitionService", true);
                // Each environment gets the same checks: a guest user, an admin in the admin and
                // Standard groups, a root definition named Root, and two people whose first one
                // has the expected source.
                for (String name : ENVIRONMENTS) {
                    Environment environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(name);
                    assertTrue(KiwiBeans.getSiteService().getUserByUsername(environment, "guest").isGuestUser());
                    User admin = authService.authenticate(environment, "admin", PASSWORD);
                    assertEquals("[admin, Standard]", authService.getGroupNames(admin).toString());
                    assertEquals("Root", definitionService.getRootContentDefinition(environment).getName());
                    assertEquals(2, people(environment).size());
                    assertEquals("Virgin Media", people(environment).get(0).getSource().getName());
                }
                assertEquals(ENVIRONMENTS[0], KiwiBeans.getSiteService().getSiteByHostName(SERVER).getEnvironment().getName());
                assertEquals(ENVIRONMENTS[1], KiwiBeans.getSiteService().getSiteByHostName("demo." + SERVER).getEnvironment().getName());
                // The count is over all environments together, so it checks the images loaded by
                // both.
                Long images = (Long) entityManager().createQuery("SELECT count(i) FROM Image i").getSingleResult();
                assertEquals(2L, images.longValue());
            }
        });
        // plum put the default skin in place, and -export wrote the definitions once started
        assertTrue(new File("skins/default/content/content.ftl").isFile());
        assertTrue(new File("export/contentDefinitions/Person.xml").isFile());
    }

    @Test
    public void requestsReachTheSitesEnvironment() throws Exception {
        // letter=J narrows the people list to Jo Bloggs, and a request without credentials runs as
        // the guest user.
        Response people = handle(Method.GET, "http://" + SERVER + "/people?letter=J", null);
        assertEquals(200, people.getStatus().getCode());
        JSONObject json = new JSONObject(people.getEntity().getText());
        assertEquals("Jo Bloggs", json.getJSONArray("entries").getJSONObject(0).getString("value"));
        assertEquals("GUEST", json.getJSONObject("user").getString("type"));
        // The demo host with a port still reaches its site, so the site is chosen by host name
        // alone.
        assertEquals(200, handle(Method.GET, "http://demo." + SERVER + ":8080/directory/people", null).getStatus().getCode());
        // An unknown path on a known host and any path on an unknown host both answer 404.
        assertEquals(404, handle(Method.GET, "http://" + SERVER + "/nothing", null).getStatus().getCode());
        assertEquals(404, handle(Method.GET, "http://elsewhere.test/people", null).getStatus().getCode());
    }

    @Test
    public void anAuthTokenStandsForItsUserInItsOwnEnvironment() throws Exception {
        JSONObject people = new JSONObject(handle(Method.GET, "http://" + SERVER + "/people?letter=J", null).getEntity().getText());
        String opinions = "http://" + SERVER + "/people/" + people.getJSONArray("entries").getJSONObject(0).getString("path") + "/opinions";
        // a guest who gives an opinion becomes a new anonymous user, named by the token sent back
        Response opinion = handle(Method.POST, opinions, new Form(), "opinion=3");
        // The token is read from the response headers that Restlet keeps under this attribute.
        String token = ((Form) opinion.getAttributes().get("org.restlet.http.headers")).getFirstValue("X-Auth-Token");
        Form headers = new Form();
        headers.add("X-Auth-Token", token);
        // With the token the main site sees the anonymous user; on the demo site the same token
        // does not apply and the request stays a guest's.
        assertEquals("ANONYMOUS", userType(handle(Method.GET, "http://" + SERVER + "/people", headers, null)));
        assertEquals("GUEST", userType(handle(Method.GET, "http://demo." + SERVER + "/people", headers, null)));
    }

    @Test
    public void adminRoutesNeedAnAdmin() throws Exception {
        String words = "http://" + SERVER + "/admin/words";
        // No credentials and a wrong password are both refused with 401.
        assertEquals(401, handle(Method.GET, words, null).getStatus().getCode());
        assertEquals(401, handle(Method.GET, words, "admin:wrong").getStatus().getCode());
        Response list = handle(Method.GET, words, "admin:" + PASSWORD);
        assertEquals(200, list.getStatus().getCode());
        // The main environment holds three words.
        assertEquals(3, new JSONObject(list.getEntity().getText()).getJSONArray("words").length());
        // a POST with method=DELETE is a DELETE of the word of the route's variable
        String[] uid = new String[1];
        Engine.runInEvent(new Runnable() {
            public void run() {
                uid[0] = spamWord().getUid();
            }
        });
        // The "method=DELETE" query turns the POST into a DELETE of the word named in the path.
        handle(Method.POST, words + "/" + uid[0] + "?method=DELETE", "admin:" + PASSWORD);
        Engine.runInEvent(new Runnable() {
            public void run() {
                // spamWord returns null only when no spam word is left, so this also shows that
                // the deleted word was the only one.
                assertNull(spamWord());
            }
        });
    }

    @Test
    public void secondStartFindsTheDataAndRunsTheSchedules() throws Exception {
        String[] relationshipUid = new String[1];
        Engine.runInEvent(new Runnable() {
            public void run() {
                Environment environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(ENVIRONMENTS[1]);
                // The first person of the demo environment, in id order, gets a score of 4 from
                // its guest; the opinion service holds it until it is persisted.
                Relationship person = people(environment).get(0);
                relationshipUid[0] = person.getUid();
                User guest = KiwiBeans.getSiteService().getUserByUsername(environment, "guest");
                ((OpinionService) Component.getInstance("opinionService", true)).score(person, guest, 4, "127.0.0.1");
            }
        });
        // The cached content indexes are emptied, so the non-null indexes after the restart cannot
        // come from the cache.
        for (String key : CacheHelper.getInstance().getKeys("ContentIndex")) {
            CacheHelper.getInstance().getAndRemove("ContentIndex", key);
        }
        final boolean[] shutdownInEvent = new boolean[1];
        // The subclass records whether onShutdown runs with an event context active; false
        // disables initialisation, unlike the start in startWithInitialise.
        ContentEngine engine = new ContentEngine(false, EngineTestSupport.getPort(), SERVER) {
            public void onShutdown() {
                super.onShutdown();
                shutdownInEvent[0] = Contexts.isEventContextActive();
            }
        };
        // The class's engine is stopped before the new one takes the same port.
        Engine.getEngine().stop();
        Engine.start(engine, new String[]{"-serverName", SERVER, "-ajpPort", "" + EngineTestSupport.getPort()});
        Engine.runInEvent(new Runnable() {
            public void run() {
                for (String name : ENVIRONMENTS) {
                    Environment environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(name);
                    ContentDefinition person = people(environment).get(0).getContentB().getDefinition();
                    assertNotNull(((ContentIndexService) Component.getInstance("contentIndexService", true)).getContentIndex(person));
                }
            }
        });
        // persistOpinions runs at start: the cached opinion reaches the database (the social data
        // scores 0)
        long opinions = 0;
        // Polls every 200 ms, up to 100 times (about 20 seconds), until the opinion stored at
        // start shows up.
        for (int i = 0; i < 100 && opinions == 0; i++) {
            Thread.sleep(200);
            // countOpinions counts only scores of 4, so the social data, which scores 0, is left
            // out.
            opinions = countOpinions(relationshipUid[0]);
        }
        assertEquals(1L, opinions);
        // Stopping the engine runs onShutdown, whose flag is checked next.
        engine.stop();
        assertTrue(shutdownInEvent[0]);
        // A plain engine is started again so that stop in @AfterClass has one to stop.
        Engine.start(new ContentEngine(false, EngineTestSupport.getPort(), SERVER), new String[]{"-serverName", SERVER});
    }

    private static Response handle(Method method, String uri, String credentials) {
        return EngineTestSupport.handle(method, uri, credentials);
    }

    private static Response handle(Method method, String uri, Form headers, String form) {
        // Headers are sent along, and the answer is asked for as JSON so that userType can read
        // it.
        return EngineTestSupport.handle(method, uri, headers, form, MediaType.APPLICATION_JSON);
    }

    private static String userType(Response response) throws Exception {
        // The type of the user the request ran as, from the "user" object of the JSON body.
        return new JSONObject(response.getEntity().getText()).getJSONObject("user").getString("type");
    }

    private static List<Relationship> people(Environment environment) {
        DefinitionService definitionService = (DefinitionService) Component.getInstance("definitionService", true);
        // Ordering by id makes get(0) the first person stored in the environment.
        return entityManager().createQuery("FROM Relationship r WHERE r.environment = :environment "
                + "AND r.contentB.definition = :person ORDER BY r.id")
                .setParameter("environment", environment)
                .setParameter("person", definitionService.getContentDefinitionByName(environment, "Person"))
                .getResultList();
    }

    private static Word spamWord() {
        Environment environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(ENVIRONMENTS[0]);
        List<Word> words = ((WordService) Component.getInstance("wordService", true)).getWords(environment, WordType.SPAM, false);
        // Only the first spam word is returned, or null when there are none.
        return words.isEmpty() ? null : words.get(0);
    }

    private static long countOpinions(String relationshipUid) {
        long[] count = new long[1];
        Engine.runInEvent(new Runnable() {
            public void run() {
                // Counts only opinions with a score of 4 on the given relationship.
                count[0] = (Long) entityManager()
                        .createQuery("SELECT count(o) FROM Opinion o WHERE o.relationship.uid = :uid AND o.score = 4")
                        .setParameter("uid", relationshipUid).getSingleResult();
            }
        });
        return count[0];
    }

    private static EntityManager entityManager() {
        // Looked up from Seam, so it is only called inside Engine.runInEvent.
        return (EntityManager) Component.getInstance("entityManager", true);
    }
}
