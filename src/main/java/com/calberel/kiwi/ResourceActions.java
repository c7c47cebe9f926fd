package com.calberel.kiwi;

import com.calberel.kiwi.auth.AuthService;

import org.apache.log4j.Logger;
import org.jboss.seam.Component;

/**
 * Which actions the current user (the event context variable "user") may take on the admin
 * resources of one kind. Every action is allowed to standard users of the group "admin" and to
 * nobody else (guests, anonymous users, no user); each check is made when it is called. The resource
 * name only appears in the log.
 */
public class ResourceActions {

    private static final Logger log = Logger.getLogger(ResourceActions.class);

    public static final String ADMIN_GROUP = "admin";

    private final String resourceName;

    public ResourceActions(String resourceName) {
        this.resourceName = resourceName;
    }

    public boolean isAllowList() {
        return isAllowed("list");
    }

    public boolean isAllowView() {
        return isAllowed("view");
    }

    public boolean isAllowCreate() {
        return isAllowed("create");
    }

    public boolean isAllowModify() {
        return isAllowed("modify");
    }

    public boolean isAllowDelete() {
        return isAllowed("delete");
    }

    private boolean isAllowed(String action) {
        User user = (User) Component.getInstance("user", false);
        boolean allowed = user != null && user.isStandardUser()
                && ((AuthService) Component.getInstance("authService", true)).hasGroup(ADMIN_GROUP);
        if (log.isDebugEnabled()) {
            log.debug(action + " " + resourceName + " by " + user + ": " + (allowed ? "allowed" : "refused"));
        }
        return allowed;
    }
}
