package com.calberel;

import com.calberel.content.ContentEngine;
import com.calberel.engine.Engine;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.io.FileUtils;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.restlet.data.CookieSetting;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Request;
import org.restlet.data.Response;

/**
 * Starts the engine as its users do, through ContentEngine with -initialise on a copy of the
 * repository's export/ tree, and hands requests to its root restlet in-process, as the server does.
 */
public class EngineTestSupport {

    public static final String SERVER = "engine.test";
    public static final String ADMIN = "admin:engine-test-secret";

    private static Object testFactory;
    private static int port;

    /**
     * A fresh schema with the shipped data in both environments; the sites are SERVER and demo.SERVER.
     */
    public static void start(String... options) throws Exception {
        // the engine recreates the schema under any factory the other tests have opened
        testFactory = Contexts.getApplicationContext().get(Component.ENTITY_MANAGER_FACTORY);
        File export = new File("export");
        FileUtils.deleteDirectory(export);
        FileUtils.deleteDirectory(new File("skins"));
        FileUtils.copyDirectory(new File(System.getProperty("basedir", "../.."), "export"), export);
        System.setProperty("contentAdminPassword", ADMIN.substring(ADMIN.indexOf(':') + 1));
        ServerSocket socket = new ServerSocket(0);
        try {
            port = socket.getLocalPort();
        } finally {
            socket.close();
        }
        String[] args = {"-initialise", "-serverName", SERVER, "-ajpPort", "" + port};
        String[] all = new String[args.length + options.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(options, 0, all, args.length, options.length);
        ContentEngine.main(all);
    }

    public static int getPort() {
        return port;
    }

    public static void stop() {
        if (Engine.getEngine() != null) {
            Engine.getEngine().stop();
        }
        System.clearProperty("contentAdminPassword");
        if (testFactory != null) {
            ((EntityManagerFactory) testFactory).close();
        }
        Contexts.getApplicationContext().set(Component.ENTITY_MANAGER_FACTORY,
                testFactory == null ? null : Persistence.createEntityManagerFactory("kiwi"));
    }

    /**
     * A GET, POST, PUT or DELETE asking for JSON; credentials "user:password" go as HTTP Basic.
     */
    public static Response handle(Method method, String uri, String credentials) {
        return handle(method, uri, credentials, null);
    }

    public static Response handle(Method method, String uri, String credentials, String form) {
        return handle(method, uri, basic(credentials), form, MediaType.APPLICATION_JSON);
    }

    /**
     * Hands a request with these headers, urlencoded form (or none) and accepted media type to the
     * root restlet.
     */
    public static Response handle(Method method, String uri, Form headers, String form, MediaType accept) {
        Request request = request(method, uri, headers, accept);
        if (form != null) {
            request.setEntity(form, MediaType.APPLICATION_WWW_FORM);
        }
        return handle(request);
    }

    /**
     * A GET asking for JSON that sends back the cookies an earlier response set, as a browser does.
     */
    public static Response getWithCookies(String uri, Response earlier) {
        Request request = request(Method.GET, uri, new Form(), MediaType.APPLICATION_JSON);
        for (CookieSetting cookie : earlier.getCookieSettings()) {
            request.getCookies().add(cookie.getName(), cookie.getValue());
        }
        return handle(request);
    }

    /**
     * The headers of HTTP Basic credentials "user:password"; no headers for null.
     */
    public static Form basic(String credentials) {
        Form headers = new Form();
        if (credentials != null) {
            headers.add("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        return headers;
    }

    /**
     * A request from 127.0.0.1 with these headers, accepting this media type; a path is taken on
     * the site SERVER.
     */
    public static Request request(Method method, String uri, Form headers, MediaType accept) {
        Request request = new Request(method, uri.startsWith("http") ? uri : "http://" + SERVER + uri);
        request.getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(accept, 1F));
        request.getClientInfo().setAddress("127.0.0.1");
        request.getAttributes().put("org.restlet.http.headers", headers);
        return request;
    }

    /**
     * Hands the request to the root restlet, as the server does.
     */
    public static Response handle(Request request) {
        Response response = new Response(request);
        Engine.getEngine().getRoot().handle(request, response);
        return response;
    }
}
