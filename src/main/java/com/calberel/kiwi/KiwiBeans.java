package com.calberel.kiwi;

import com.calberel.kiwi.environment.EnvironmentService;
import com.calberel.kiwi.environment.SiteService;

import org.jboss.seam.Component;

/**
 * Static access to the kiwi services for code that does not inject them. Each call returns the
 * component of the current Seam event, creating it when needed.
 */
public class KiwiBeans {

    private KiwiBeans() {
    }

    public static EnvironmentService getEnvironmentService() {
        return (EnvironmentService) Component.getInstance("environmentService", true);
    }

    public static SiteService getSiteService() {
        return (SiteService) Component.getInstance("siteService", true);
    }
}
