/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.async;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;

import org.quartz.CronExpression;

/**
 * The schedule of one @Asynchronous call, returned by the call and available to each run as the
 * context variable "timer". Runs are made by {@link TimerDispatcher}.
 */
public class QuartzTriggerHandle {

    final CronExpression cron;
    final Callable<?> run;
    private ScheduledFuture<?> next;
    private boolean cancelled;

    QuartzTriggerHandle(CronExpression cron, Callable<?> run) {
        this.cron = cron;
        this.run = run;
    }

    /**
     * Stops the schedule. A run already under way finishes, and no further run starts.
     */
    public synchronized void cancel() {
        cancelled = true;
        if (next != null) {
            next.cancel(false);
        }
        TimerDispatcher.forget(this);
    }

    synchronized boolean isCancelled() {
        return cancelled;
    }

    synchronized void setNext(ScheduledFuture<?> next) {
        this.next = next;
    }
}
