/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.contexts;

/**
 * Access to the contexts: the event context of the current thread, opened and closed by
 * {@link Lifecycle}, and the one application context.
 */
public class Contexts {

    private static final ThreadLocal<Context> eventContext = new ThreadLocal<Context>();
    private static final Context applicationContext = new Context();

    /**
     * The event context of the current thread, or null when no event is active.
     */
    public static Context getEventContext() {
        return eventContext.get();
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static boolean isEventContextActive() {
        return eventContext.get() != null;
    }

    static void setEventContext(Context context) {
        if (context == null) {
            eventContext.remove();
        } else {
            eventContext.set(context);
        }
    }
}
