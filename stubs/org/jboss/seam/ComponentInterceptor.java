/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.concurrent.Callable;

import javassist.util.proxy.MethodHandler;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.apache.log4j.Logger;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalCron;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.async.TimerDispatcher;

/**
 * Handles a call made on a component instance: injects its @In fields, then runs the method,
 * inside a transaction for @Transactional; an @Asynchronous method is scheduled instead. Calls the
 * bean makes on itself, and any call on it while one of its calls is running on the same thread,
 * go straight to the method, as in Seam.
 */
class ComponentInterceptor implements MethodHandler {

    private static final Logger log = Logger.getLogger(ComponentInterceptor.class);

    /**
     * Set by a timer run so that its @Asynchronous call runs instead of being scheduled again.
     */
    private static final ThreadLocal<Boolean> runAsynchronous = new ThreadLocal<Boolean>();

    private final Component component;
    private final ThreadLocal<Boolean> inCall = new ThreadLocal<Boolean>();

    ComponentInterceptor(Component component) {
        this.component = component;
    }

    public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
        if (inCall.get() != null) {
            return proceed(self, proceed, args);
        }
        if (method.isAnnotationPresent(Asynchronous.class)) {
            if (runAsynchronous.get() == null) {
                return schedule(method, args);
            }
            runAsynchronous.remove();
        }
        inCall.set(Boolean.TRUE);
        try {
            component.inject(self);
            if (method.isAnnotationPresent(Transactional.class)
                    || component.getBeanClass().isAnnotationPresent(Transactional.class)) {
                return proceedInTransaction(self, proceed, args);
            }
            return proceed(self, proceed, args);
        } finally {
            inCall.remove();
        }
    }

    /**
     * Joins the transaction of the event's entityManager if one is active; otherwise begins one,
     * commits it when the method returns and rolls it back when it throws.
     */
    private Object proceedInTransaction(Object self, Method proceed, Object[] args) throws Throwable {
        EntityManager entityManager = (EntityManager) Component.getInstance(Component.ENTITY_MANAGER, true);
        EntityTransaction transaction = entityManager.getTransaction();
        if (transaction.isActive()) {
            return proceed(self, proceed, args);
        }
        transaction.begin();
        Object result;
        try {
            result = proceed(self, proceed, args);
        } catch (Throwable t) {
            try {
                if (transaction.isActive()) {
                    transaction.rollback();
                }
            } catch (RuntimeException e) {
                log.error("Rollback failed", e);
            }
            throw t;
        }
        if (transaction.getRollbackOnly()) {
            transaction.rollback();
        } else {
            transaction.commit();
        }
        return result;
    }

    /**
     * Schedules the call with its @Expiration date and @IntervalCron expression. Each run calls the
     * method with the same arguments on the component instance of the run's own event.
     */
    private Object schedule(final Method method, final Object[] args) {
        Date when = null;
        String cron = null;
        Annotation[][] parameterAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < args.length; i++) {
            for (Annotation annotation : parameterAnnotations[i]) {
                if (annotation instanceof Expiration) {
                    when = (Date) args[i];
                } else if (annotation instanceof IntervalCron) {
                    cron = (String) args[i];
                }
            }
        }
        final String name = component.getName();
        QuartzTriggerHandle handle = TimerDispatcher.schedule(when, cron, new Callable<Object>() {
            public Object call() throws Exception {
                Object bean = Component.getInstance(name, true);
                runAsynchronous.set(Boolean.TRUE);
                try {
                    return method.invoke(bean, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                } finally {
                    runAsynchronous.remove();
                }
            }
        });
        return method.getReturnType().isInstance(handle) ? handle : null;
    }

    private static Object proceed(Object self, Method proceed, Object[] args) throws Throwable {
        try {
            return proceed.invoke(self, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
