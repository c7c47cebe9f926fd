/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.contexts;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jboss.seam.Component;

/**
 * Opens and closes the event context of the current thread, e.g. around a request, a start-up step
 * or a timer run. Every beginCall() must be matched by an endCall() in a finally block. A beginCall()
 * on a thread that already has an event starts a new, separate event; its endCall() brings the outer
 * one back.
 */
public class Lifecycle {

    private static final Logger log = Logger.getLogger(Lifecycle.class);

    private static final ThreadLocal<Deque<Context>> outerEvents = new ThreadLocal<Deque<Context>>();

    public static void beginCall() {
        Context outer = Contexts.getEventContext();
        if (outer != null) {
            if (outerEvents.get() == null) {
                outerEvents.set(new ArrayDeque<Context>());
            }
            outerEvents.get().push(outer);
        }
        Contexts.setEventContext(new Context());
    }

    /**
     * Ends the current event: its entityManager, if one was created, is closed (a transaction still
     * active on it is rolled back first), and its component instances are dropped.
     */
    public static void endCall() {
        Context event = Contexts.getEventContext();
        try {
            if (event != null) {
                closeEntityManager(event.get(Component.ENTITY_MANAGER));
            }
        } finally {
            Deque<Context> outer = outerEvents.get();
            Contexts.setEventContext(outer == null ? null : outer.poll());
            if (outer != null && outer.isEmpty()) {
                outerEvents.remove();
            }
        }
    }

    private static void closeEntityManager(Object value) {
        if (!(value instanceof EntityManager)) {
            return;
        }
        EntityManager entityManager = (EntityManager) value;
        try {
            if (entityManager.isOpen()) {
                if (entityManager.getTransaction().isActive()) {
                    log.warn("Rolling back a transaction still active at the end of the event");
                    entityManager.getTransaction().rollback();
                }
                entityManager.close();
            }
        } catch (RuntimeException e) {
            log.error("Could not close the event's entityManager", e);
        }
    }
}
