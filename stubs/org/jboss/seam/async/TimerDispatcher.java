/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.async;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.contexts.Lifecycle;
import org.quartz.CronExpression;

/**
 * Runs the scheduled @Asynchronous calls on one daemon timer thread, in place of Seam's Quartz
 * dispatcher. Each run happens in its own event (Lifecycle.beginCall()/endCall()) with the handle
 * of its schedule in the context variable "timer". A failed run is logged and the schedule goes
 * on. Runs of different schedules take turns on the one thread.
 */
public class TimerDispatcher {

    private static final Logger log = Logger.getLogger(TimerDispatcher.class);

    private static final Set<QuartzTriggerHandle> handles = ConcurrentHashMap.newKeySet();
    private static ScheduledExecutorService executor;

    /**
     * Schedules the call: first at when (at once if null or past), then at each following fire
     * time of the cron expression (none if cron is null).
     *
     * @throws IllegalArgumentException if cron is not a valid Quartz cron expression
     */
    public static QuartzTriggerHandle schedule(Date when, String cron, Callable<?> run) {
        CronExpression expression = null;
        if (cron != null) {
            try {
                expression = new CronExpression(cron);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid cron expression: " + cron, e);
            }
        }
        QuartzTriggerHandle handle = new QuartzTriggerHandle(expression, run);
        handles.add(handle);
        submit(handle, when == null ? 0 : when.getTime() - System.currentTimeMillis());
        return handle;
    }

    /**
     * Cancels every schedule and stops the timer thread; for the program's shutdown. A later
     * schedule starts a new timer thread.
     */
    public static void cancelAll() {
        for (QuartzTriggerHandle handle : handles) {
            handle.cancel();
        }
        synchronized (TimerDispatcher.class) {
            if (executor != null) {
                executor.shutdown();
                executor = null;
            }
        }
    }

    static void forget(QuartzTriggerHandle handle) {
        handles.remove(handle);
    }

    private static void submit(final QuartzTriggerHandle handle, long delay) {
        synchronized (handle) {
            if (!handle.isCancelled()) {
                handle.setNext(executor().schedule(new Runnable() {
                    public void run() {
                        fire(handle);
                    }
                }, Math.max(0, delay), TimeUnit.MILLISECONDS));
            }
        }
    }

    private static void fire(QuartzTriggerHandle handle) {
        Lifecycle.beginCall();
        try {
            Contexts.getEventContext().set("timer", handle);
            handle.run.call();
        } catch (Throwable t) {
            log.error("Scheduled asynchronous call failed", t);
        } finally {
            Lifecycle.endCall();
        }
        Date next = handle.cron == null ? null : handle.cron.getNextValidTimeAfter(new Date());
        if (next == null) {
            forget(handle);
        } else {
            submit(handle, next.getTime() - System.currentTimeMillis());
        }
    }

    private static synchronized ScheduledExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "seam-timer");
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }
}
