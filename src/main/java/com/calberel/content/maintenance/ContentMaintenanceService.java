package com.calberel.content.maintenance;

import com.calberel.content.ContentStatus;
import com.calberel.kiwi.Environment;

import java.util.Calendar;
import java.util.Date;

import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.jboss.annotation.ejb.TransactionTimeout;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.TransactionPropagationType;
import org.jboss.seam.annotations.Transactional;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalCron;
import org.jboss.seam.async.QuartzTriggerHandle;

/**
 * Maintenance services that clean up content: moving old draft, blocked and spam
 * content into the trash and purging old trashed content.
 * <p/>
 * Each task is available as a Seam @Asynchronous call returning the injected
 * Quartz timer handle, and as a plain method.
 */
@Name("contentMaintenanceService")
@Scope(ScopeType.EVENT)
public class ContentMaintenanceService {

    protected final static Logger log = Logger.getLogger(ContentMaintenanceService.class);

    /**
     * Optional because the handle is only present when Quartz invokes the method. Otherwise the
     * asynchronous methods return null.
     */
    @In(required = false)
    QuartzTriggerHandle timer;

    /**
     * EntityManager for the Kiwi persistence context, used here for bulk native SQL.
     */
    @In(create = true)
    private transient EntityManager entityManager;

    /**
     * Asynchronous entry point that purges trashed content older than 60 days.
     *
     * @param date
     * @param cron
     * @param environmentUid
     * @return the injected timer handle
     */
    @Asynchronous
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(3600000)
    public QuartzTriggerHandle purgeTrashedContent(@Expiration Date date, @IntervalCron String cron, String environmentUid) {

        // do the required work
        purgeTrashedContent(null);

        // The worker is given no environment and its query has no environment filter, so the purge
        // covers every environment.
        return timer;
    }

    /**
     * Asynchronous entry point that moves draft, blocked and spam content
     * not modified for 30 days into the trash.
     *
     * @param date
     * @param cron
     * @param environmentUid
     * @return the injected timer handle
     */
    @Asynchronous
    @Transactional(TransactionPropagationType.REQUIRED)
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    @TransactionTimeout(3600000)
    public QuartzTriggerHandle trashDraftBlockedandSpamContent(@Expiration Date date, @IntervalCron String cron, String environmentUid) {

        // do the required work
        trashDraftBlockedandSpamContent(null);

        return timer;
    }

    /**
     * Delete trashed content, together with its relationships, where both were
     * modified before the cut-off 60 days back.
     *
     * @param env
     */
    public void purgeTrashedContent(Environment env) {

        // calendar instance to compute the cut-off date
        Calendar calendar = Calendar.getInstance();

        // truncate to midnight today
        calendar.set(Calendar.MILLISECOND, 0);
        // Worked example: run at 15:30 on day D. Truncating gives 00:00 on D, adding one day gives
        // 00:00 on D+1, and going back 60 days gives 00:00 on D−59. The cut-off uses the server's
        // default time zone.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        // move forward to midnight tomorrow
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        // now go back 60 days
        calendar.add(Calendar.DAY_OF_YEAR, -60);

        // will be our modified timestamp
        Date sixtyDaysAgo = calendar.getTime();

        // The query checks the trash status on the relationship, not the content. Content is
        // deleted only together with a trashed B-side relationship, and both must be older than
        // the cut-off.
        log.info("Maintenance: Deleting Trashed Content modified before " + sixtyDaysAgo.toString());

        // delete the content nodes and their relationships in one native SQL join
        int binned = entityManager.createNativeQuery("delete c.*, r.* from CONTENT c, RELATIONSHIP r where r.CONTENT_B_ID = c.ID and r.STATUS = ? and r.MODIFIED < ? and c.MODIFIED < ? ")
                .setParameter(1, ContentStatus.TRASH.ordinal())
                .setParameter(2, sixtyDaysAgo)
                .setParameter(3, sixtyDaysAgo)
                .executeUpdate();

        log.info("Maintenance: FINISHED Deleting Trashed Content (deleted " + binned + " entites)");
    }


    /**
     * Move relationships with draft, blocked or spam status that were modified
     * before the cut-off 30 days back into the trash, using a native SQL update
     * on the RELATIONSHIP table.
     *
     * @param env
     */
    public void trashDraftBlockedandSpamContent(Environment env) {

        // calendar instance to compute the cut-off date
        Calendar calendar = Calendar.getInstance();

        // truncate to midnight today
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        // Worked example: run at any time on day D and the cut-off is 00:00 on D−29.
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        // move forward to midnight tomorrow
        calendar.add(Calendar.DAY_OF_YEAR, 1);

        // now go back 30 days
        calendar.add(Calendar.DAY_OF_YEAR, -30);

        // will be our modified timestamp
        Date thirtyDaysAgo = calendar.getTime();

        log.info("Maintenance: Trashing Draft, Blocked and Spam Content modified before " + thirtyDaysAgo.toString());

        // Statuses are bound by ordinal(), so reordering the ContentStatus constants changes which
        // rows match. Parameter 1 is the new status and parameters 2 to 4 are the statuses being
        // replaced. Only the relationship status is changed; this statement sets neither content
        // rows nor MODIFIED.
        int changed = entityManager.createNativeQuery("update Relationship r set r.STATUS = ? where r.STATUS in (?,?,?) and r.MODIFIED < ? ")
                .setParameter(1, ContentStatus.TRASH.ordinal())
                .setParameter(2, ContentStatus.BLOCK.ordinal())
                .setParameter(3, ContentStatus.SPAM.ordinal())
                .setParameter(4, ContentStatus.DRAFT.ordinal())
                .setParameter(5, thirtyDaysAgo)
                .executeUpdate();

        log.info("Maintenance: Finished Trashing Draft, Blocked and Spam Content (changed the status on " + changed + " entities)");

    }

}
