package com.calberel.kiwi;

import com.calberel.kiwi.auth.AuthService;
import com.calberel.kiwi.auth.AuthUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Router;
import org.restlet.data.Form;
import org.restlet.data.Method;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * The request pipeline inside the Seam event that SeamController opens: finds the site by the
 * request's host name and so the environment, finds the user (auth token cookie or header, else
 * HTTP Basic for standard users, else the environment's guest), puts "site", "environment" and
 * "user" into the event context, turns a POST with the query parameter method=PUT or method=DELETE
 * into that method, and hands the call to the environment's router. An unknown host gives 404.
 * <p/>
 * Each environment has one router, built at start from the targets of the content target builder
 * and the admin routes (kiwi/admin-routes.properties), each target a {@link SeamComponentFinder}; the
 * admin routes answer only users their ResourceActions allow.
 */
@SuppressWarnings("unchecked")
public class KiwiRestlet extends Restlet {

    private static final Logger log = Logger.getLogger(KiwiRestlet.class);

    /**
     * The Seam component that builds the content routes of an environment.
     */
    public static final String TARGET_BUILDER = "contentTargetBuilder";

    public static final String ADMIN_ROUTES = "kiwi/admin-routes.properties";

    private static final String HEADERS = "org.restlet.http.headers";

    /**
     * The routers by environment uid.
     */
    private final Map<String, Router> routers = new ConcurrentHashMap<String, Router>();

    public KiwiRestlet(Context context) {
        super(context);
    }

    /**
     * Builds the router of every stored environment; must run in a Seam event. Routes are built
     * once: definitions changed later get routes on the next start.
     */
    public void buildRoutes() {
        Properties adminRoutes = loadAdminRoutes();
        EntityManager entityManager = (EntityManager) Component.getInstance("entityManager", true);
        List<Environment> environments = entityManager.createQuery("FROM Environment e ORDER BY e.id").getResultList();
        for (Environment environment : environments) {
            TargetBuilder targetBuilder = (TargetBuilder) Component.getInstance(TARGET_BUILDER, true);
            targetBuilder.setEnvironment(environment);
            Set<Target> targets = new HashSet<Target>(targetBuilder.getTargets());
            for (String uriPattern : adminRoutes.stringPropertyNames()) {
                targets.add(new Target(TargetType.SEAM_COMPONENT_RESOURCE, adminRoutes.getProperty(uriPattern).trim(), uriPattern));
            }
            Router router = new Router(getContext());
            for (Target target : targets) {
                ResourceActions actions = adminRoutes.containsKey(target.getUriPattern()) ? new ResourceActions(target.getTarget()) : null;
                router.attach(target.getUriPattern(), new SeamComponentFinder(getContext(), target.getTarget(), actions));
            }
            routers.put(environment.getUid(), router);
            log.info("Built " + targets.size() + " routes for " + environment);
        }
    }

    @Override
    public void handle(Request request, Response response) {
        Site site = KiwiBeans.getSiteService().getSiteByHostName(request.getResourceRef().getHostDomain());
        Router router = site == null ? null : routers.get(site.getEnvironment().getUid());
        if (router == null) {
            log.debug("No site for " + request.getResourceRef());
            response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
            return;
        }
        Environment environment = site.getEnvironment();
        org.jboss.seam.contexts.Context event = Contexts.getEventContext();
        event.set("site", site);
        event.set("environment", environment);
        event.set("user", getUser(request, environment));
        if (Method.POST.equals(request.getMethod())) {
            String method = request.getResourceRef().getQueryAsForm().getFirstValue("method");
            if ("PUT".equalsIgnoreCase(method)) {
                request.setMethod(Method.PUT);
            } else if ("DELETE".equalsIgnoreCase(method)) {
                request.setMethod(Method.DELETE);
            }
        }
        router.handle(request, response);
    }

    /**
     * The user of the auth token, when it belongs to this environment; else the standard user of
     * the HTTP Basic credentials, when they are right; else the environment's guest.
     */
    private User getUser(Request request, Environment environment) {
        AuthService authService = (AuthService) Component.getInstance("authService", true);
        User user = authService.getUserByToken(AuthUtils.getAuthToken(request));
        if (user != null && environment.equals(user.getEnvironment())) {
            return user;
        }
        String[] credentials = getBasicCredentials(request);
        if (credentials != null) {
            user = authService.authenticate(environment, credentials[0], credentials[1]);
            if (user != null) {
                return user;
            }
        }
        return KiwiBeans.getSiteService().getUserByUsername(environment, "guest");
    }

    /**
     * Username and password of an "Authorization: Basic ..." header, or null.
     */
    private static String[] getBasicCredentials(Request request) {
        Object headers = request.getAttributes().get(HEADERS);
        String authorization = headers instanceof Form ? ((Form) headers).getFirstValue("Authorization") : null;
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        return colon < 0 ? null : new String[]{decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private static Properties loadAdminRoutes() {
        Properties routes = new Properties();
        try {
            InputStream stream = KiwiRestlet.class.getClassLoader().getResourceAsStream(ADMIN_ROUTES);
            if (stream == null) {
                throw new IllegalStateException("Admin routes not found on the classpath: " + ADMIN_ROUTES);
            }
            try {
                routes.load(stream);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read " + ADMIN_ROUTES, e);
        }
        return routes;
    }
}
