package com.calberel.engine;

import com.calberel.kiwi.KiwiRestlet;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;
import org.jboss.seam.Component;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalCron;
import org.jboss.seam.async.TimerDispatcher;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;
import org.restlet.Context;
import org.restlet.Restlet;
import org.restlet.Server;
import org.restlet.data.Protocol;
import org.restlet.ext.seam.SeamController;

/**
 * Starts and stops an engine: boots Seam, the persistence unit "kiwi" and the rules; with
 * initialise, creates the schema and runs initialise(); runs onStart(); starts the scheduled tasks
 * of engine.properties; builds the routes and serves them on the AJP port of 127.0.0.1; at JVM
 * shutdown runs onShutdown() and stops everything. Subclasses load their data in initialise() and
 * onStart(), each of which runs in a Seam event inside a transaction.
 */
public class Engine {

    private static final Logger log = Logger.getLogger(Engine.class);

    public static final String PERSISTENCE_UNIT = "kiwi";
    public static final String RULE_FILE = "rules/content.drl";
    public static final String SCHEDULE_PREFIX = "schedule.";

    /**
     * The engine started last, while it runs.
     */
    private static Engine engine;

    private boolean initialise = false;
    private int ajpPort = 8010;
    private String serverName = "localhost";
    private boolean initialiseSkinsFromSvn = false;

    private EntityManagerFactory entityManagerFactory;
    private Restlet root;
    private Server server;
    private Thread shutdownHook;

    public Engine() {
    }

    public Engine(boolean initialise) {
        this.initialise = initialise;
    }

    public Engine(boolean initialise, int ajpPort) {
        this(initialise);
        this.ajpPort = ajpPort;
    }

    public Engine(boolean initialise, int ajpPort, String serverName) {
        this(initialise, ajpPort);
        this.serverName = serverName;
    }

    /**
     * Starts the engine and returns once it serves. Of args it reads only -initialiseSkinsFromSvn;
     * the other options are the launcher's.
     *
     * @throws IllegalStateException when a step fails; what was started is stopped again
     */
    public static void start(final Engine engine, String[] args) {
        for (String arg : args) {
            if (arg.equals("-initialiseSkinsFromSvn") || arg.equals("--initialiseSkinsFromSvn")) {
                engine.initialiseSkinsFromSvn = true;
            }
        }
        Engine.engine = engine;
        try {
            engine.startUp();
        } catch (Exception e) {
            engine.stop();
            throw e instanceof IllegalStateException ? (IllegalStateException) e
                    : new IllegalStateException("The engine could not start", e);
        }
        engine.shutdownHook = new Thread("engine-shutdown") {
            public void run() {
                engine.stop();
            }
        };
        Runtime.getRuntime().addShutdownHook(engine.shutdownHook);
        log.info("Engine started: " + engine.serverName + ", AJP port " + engine.server.getPort());
    }

    private void startUp() throws Exception {
        Component.boot();
        entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, initialise
                ? Collections.singletonMap("hibernate.hbm2ddl.auto", "create") : Collections.emptyMap());
        Contexts.getApplicationContext().set(Component.ENTITY_MANAGER_FACTORY, entityManagerFactory);
        Contexts.getApplicationContext().set("contentRuleBase", RuleBaseLoader.load(RULE_FILE));
        Contexts.getApplicationContext().set("serverName", serverName);
        if (initialise) {
            log.info("Initialising...");
            runInEvent(new Runnable() {
                public void run() {
                    initialise();
                }
            });
        }
        runInEvent(new Runnable() {
            public void run() {
                onStart();
            }
        });
        runInEvent(new Runnable() {
            public void run() {
                startSchedules();
            }
        });
        final KiwiRestlet kiwiRestlet = new KiwiRestlet(new Context());
        runInEvent(new Runnable() {
            public void run() {
                kiwiRestlet.buildRoutes();
            }
        });
        root = new SeamController(kiwiRestlet);
        server = new Server(Protocol.AJP, "127.0.0.1", ajpPort, root);
        server.start();
    }

    /**
     * Runs the work in a new Seam event, inside a transaction of the event's entityManager that is
     * committed when the work returns and rolled back when it throws (the exception goes on).
     */
    public static void runInEvent(Runnable work) {
        Lifecycle.beginCall();
        try {
            EntityManager entityManager = (EntityManager) Component.getInstance(Component.ENTITY_MANAGER, true);
            entityManager.getTransaction().begin();
            try {
                work.run();
            } catch (RuntimeException | Error e) {
                if (entityManager.getTransaction().isActive()) {
                    entityManager.getTransaction().rollback();
                }
                throw e;
            }
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().commit();
            }
        } finally {
            Lifecycle.endCall();
        }
    }

    /**
     * Calls each scheduled task of the settings (schedule.component.method = cron) once through its
     * component: the @Asynchronous method is then run at once and at every time of the cron
     * expression. The @Expiration argument is now, the @IntervalCron one the cron expression, and
     * the others null, but a String environment uid gets the first environment's uid.
     */
    private void startSchedules() {
        Properties settings = EngineSettings.getAll();
        EntityManager entityManager = (EntityManager) Component.getInstance(Component.ENTITY_MANAGER, true);
        List<String> uids = entityManager.createQuery("SELECT e.uid FROM Environment e ORDER BY e.id").getResultList();
        String environmentUid = uids.isEmpty() ? null : uids.get(0);
        for (String key : new TreeSet<String>(settings.stringPropertyNames())) {
            if (!key.startsWith(SCHEDULE_PREFIX)) {
                continue;
            }
            String[] names = key.substring(SCHEDULE_PREFIX.length()).split("\\.");
            String cron = settings.getProperty(key).trim();
            Object component = Component.getInstance(names[0], true);
            Method method = findMethod(Component.forName(names[0]), names[1]);
            if (method == null) {
                throw new IllegalStateException("No asynchronous method for " + key);
            }
            Object[] arguments = new Object[method.getParameterTypes().length];
            Annotation[][] annotations = method.getParameterAnnotations();
            for (int i = 0; i < arguments.length; i++) {
                if (method.getParameterTypes()[i] == String.class) {
                    arguments[i] = environmentUid;
                }
                for (Annotation annotation : annotations[i]) {
                    if (annotation instanceof Expiration) {
                        arguments[i] = new Date();
                    } else if (annotation instanceof IntervalCron) {
                        arguments[i] = cron;
                    }
                }
            }
            try {
                method.invoke(component, arguments);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not schedule " + key, e);
            }
            log.info("Scheduled " + names[0] + "." + names[1] + ": " + cron);
        }
    }

    /**
     * The public method of the component's bean class with that name and an @IntervalCron
     * parameter, or null.
     */
    private static Method findMethod(Component component, String name) {
        if (component == null) {
            return null;
        }
        for (Method method : component.getBeanClass().getMethods()) {
            if (method.getName().equals(name)) {
                for (Annotation[] annotations : method.getParameterAnnotations()) {
                    for (Annotation annotation : annotations) {
                        if (annotation instanceof IntervalCron) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Stops the engine: runs onShutdown() in an event (when the start got as far as the routes),
     * cancels the scheduled tasks, stops the server and closes the EntityManagerFactory. Run by the JVM's shutdown hook; a program (or
     * test) may call it itself, and a second call does nothing.
     */
    public synchronized void stop() {
        if (entityManagerFactory == null) {
            return;
        }
        try {
            if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            }
        } catch (IllegalStateException e) {
            // the JVM is shutting down already
        }
        if (root != null) {
            try {
                runInEvent(new Runnable() {
                    public void run() {
                        onShutdown();
                    }
                });
            } catch (RuntimeException e) {
                log.error("onShutdown failed", e);
            }
        }
        TimerDispatcher.cancelAll();
        try {
            if (server != null) {
                server.stop();
            }
        } catch (Exception e) {
            log.error("Could not stop the server", e);
        }
        entityManagerFactory.close();
        entityManagerFactory = null;
        if (Engine.engine == this) {
            Engine.engine = null;
        }
        log.info("Engine stopped");
    }

    public void initialise() {
        log.info("initialise()");
    }

    public void onStart() {
        log.info("onStart()");
    }

    public void onShutdown() {
        log.info("onShutdown()");
    }

    /**
     * The running engine, or null.
     */
    public static Engine getEngine() {
        return engine;
    }

    /**
     * The restlet the server hands every request to (SeamController before the kiwi pipeline);
     * set once started.
     */
    public Restlet getRoot() {
        return root;
    }

    /**
     * Whether -initialiseSkinsFromSvn was given: PlumImporter then takes the skin from SVN.
     */
    public boolean isInitialiseSkinsFromSvn() {
        return initialiseSkinsFromSvn;
    }
}
