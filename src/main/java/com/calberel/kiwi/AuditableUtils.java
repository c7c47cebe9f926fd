package com.calberel.kiwi;

import java.util.Date;

import org.apache.log4j.Logger;
import org.jboss.seam.contexts.Contexts;

/**
 * Fills the audit fields of auditable objects from the JPA callbacks. The acting user is the Seam
 * event context variable "user": the request's user, or the guest user the importers put there.
 */
public class AuditableUtils {

    private static final Logger log = Logger.getLogger(AuditableUtils.class);

    private AuditableUtils() {
    }

    /**
     * Before insert: assigns the uid (by reading it) and fills whichever of created, modified,
     * createdBy and modifiedBy are still null, with the current time and the current user. Values
     * set beforehand, such as an importer's own author, are kept.
     */
    public static void onCreate(AuditableObject o) {
        o.getUid();
        Date now = new Date();
        User user = getCurrentUser();
        if (o.getCreated() == null) {
            o.setCreated(now);
        }
        if (o.getModified() == null) {
            o.setModified(now);
        }
        if (o.getCreatedBy() == null) {
            o.setCreatedBy(user);
        }
        if (o.getModifiedBy() == null) {
            o.setModifiedBy(user);
        }
        if (o.getCreatedBy() == null) {
            log.warn("No current user to record as creator of " + o.getClass().getSimpleName() + " " + o.getUid());
        }
    }

    /**
     * Before update: sets modified to now and modifiedBy to the current user. Without a current
     * user the previous modifier is kept.
     */
    public static void onModify(AuditableObject o) {
        o.setModified(new Date());
        o.setModifiedBy(getCurrentUser());
    }

    /**
     * The event context's "user", or null when there is no event context or no user in it.
     */
    private static User getCurrentUser() {
        if (!Contexts.isEventContextActive()) {
            return null;
        }
        Object user = Contexts.getEventContext().get("user");
        if (user instanceof User) {
            return (User) user;
        }
        return null;
    }
}
