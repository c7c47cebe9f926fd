package com.calberel;

import com.calberel.engine.RuleBaseLoader;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.User;
import com.calberel.kiwi.UserType;

import java.util.Collections;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;

import org.jboss.seam.Component;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;

/**
 * Boots what the engine boots for the services, once per test run: JPA on the local MariaDB with a
 * fresh schema, handed to the Seam stand-in, and the content rule base. Tests run their work in Seam
 * events of their own.
 */
public class ContentTestSupport {

    private static boolean booted = false;

    public static synchronized void boot() {
        if (!booted) {
            Contexts.getApplicationContext().set(Component.ENTITY_MANAGER_FACTORY,
                    Persistence.createEntityManagerFactory("kiwi",
                            Collections.singletonMap("hibernate.hbm2ddl.auto", "create")));
            Contexts.getApplicationContext().set("contentRuleBase", RuleBaseLoader.load("rules/content.drl"));
            booted = true;
        }
    }

    /**
     * Runs the work in one Seam event, inside a transaction of the event's entityManager that is
     * committed when the work returns.
     */
    public static <T> T inEvent(Callable<T> work) throws Exception {
        Lifecycle.beginCall();
        try {
            EntityManager entityManager = entityManager();
            entityManager.getTransaction().begin();
            T result = work.call();
            if (entityManager.getTransaction().isActive()) {
                entityManager.getTransaction().commit();
            }
            return result;
        } finally {
            Lifecycle.endCall();
        }
    }

    public static EntityManager entityManager() {
        return (EntityManager) Component.getInstance("entityManager", true);
    }

    /**
     * A new environment with its guest user, both put into the event context as the importers do.
     */
    public static Environment createEnvironment(String name) {
        Environment environment = new Environment(name, "Test Owner", 10, 10);
        entityManager().persist(environment);
        User guest = new User(environment);
        guest.setUsername("guest");
        guest.setType(UserType.GUEST);
        entityManager().persist(guest);
        Contexts.getEventContext().set("environment", environment);
        Contexts.getEventContext().set("user", guest);
        return environment;
    }
}
