/*
 * Stand-in for the Seam glue of Restlet 1.1 (org.restlet.ext.seam, not served by any registry),
 * written from this project's callers.
 */
package org.restlet.ext.seam;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;
import org.jboss.seam.Component;
import org.jboss.seam.contexts.Lifecycle;
import org.restlet.Restlet;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;

/**
 * Runs each call in its own Seam event. POST, PUT and DELETE run in a transaction on the event's
 * entityManager; a GET runs without one unless a resource calls {@link #beginTransaction()}. A
 * transaction active when the call returns is committed (rolled back when marked rollback-only).
 * When handling or committing throws, the transaction is rolled back and the answer is 500. The
 * event, and with it the entityManager, ends before the response entity is written.
 */
public class SeamController extends Restlet {

    private static final Logger log = Logger.getLogger(SeamController.class);

    private static volatile SeamController instance;

    private final Restlet next;

    public SeamController(Restlet next) {
        this.next = next;
        instance = this;
    }

    /**
     * The last controller constructed; a new one without a next restlet when there is none.
     */
    public static SeamController getInstance() {
        SeamController current = instance;
        return current != null ? current : new SeamController(null);
    }

    @Override
    public void handle(Request request, Response response) {
        Lifecycle.beginCall();
        try {
            Method method = request.getMethod();
            if (Method.POST.equals(method) || Method.PUT.equals(method) || Method.DELETE.equals(method)) {
                beginTransaction();
            }
            if (next != null) {
                next.handle(request, response);
            }
            endTransaction();
        } catch (RuntimeException | Error e) {
            log.error("Could not handle " + request.getMethod() + " " + request.getResourceRef(), e);
            rollback();
            response.setEntity(null);
            response.setLocationRef((Reference) null);
            response.setStatus(Status.SERVER_ERROR_INTERNAL);
        } finally {
            Lifecycle.endCall();
        }
    }

    /**
     * Begins a transaction on the current event's entityManager unless one is active.
     */
    public void beginTransaction() {
        EntityManager entityManager = (EntityManager) Component.getInstance(Component.ENTITY_MANAGER, true);
        EntityTransaction transaction = entityManager.getTransaction();
        if (!transaction.isActive()) {
            transaction.begin();
        }
    }

    private static EntityTransaction getActiveTransaction() {
        EntityManager entityManager = (EntityManager) Component.getInstance(Component.ENTITY_MANAGER, false);
        if (entityManager == null || !entityManager.isOpen()) {
            return null;
        }
        EntityTransaction transaction = entityManager.getTransaction();
        return transaction.isActive() ? transaction : null;
    }

    private static void endTransaction() {
        EntityTransaction transaction = getActiveTransaction();
        if (transaction != null) {
            if (transaction.getRollbackOnly()) {
                transaction.rollback();
            } else {
                transaction.commit();
            }
        }
    }

    private static void rollback() {
        try {
            EntityTransaction transaction = getActiveTransaction();
            if (transaction != null) {
                transaction.rollback();
            }
        } catch (RuntimeException e) {
            log.error("Rollback failed", e);
        }
    }
}
