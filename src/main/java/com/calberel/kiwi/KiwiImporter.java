/*
 * Reads the XML file on each call of doImport and walks it top down. Each Environment element goes
 * to importEnvironment, which updates or creates the environment before handling its Site and User
 * elements. Each User element goes to importUser, which does the same for the user and then adds
 * its groups. All writes go through the injected services and the entity manager of the current
 * Seam event. A missing file, a parse error, a non-numeric count or an unknown user type ends the
 * import with an exception.
 */
package com.calberel.kiwi;

import com.calberel.kiwi.auth.AuthService;
import com.calberel.kiwi.environment.EnvironmentService;
import com.calberel.kiwi.environment.SiteService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.util.XML;

/**
 * Loads the kiwi data shipped with the engine (kiwi/kiwi.xml on the classpath): environments, the
 * host names of their sites and their users with their groups. In host names "${serverName}"
 * stands for the engine's server name; in passwords "${contentAdminPassword}" stands for the
 * system property contentAdminPassword, else the environment variable CONTENT_ADMIN_PASSWORD. A
 * user whose password is not given gets none and cannot sign in. Environments are matched by name,
 * sites by host name and users by username within their environment, so importing again updates
 * in place and creates nothing twice.
 */
@SuppressWarnings("unchecked")
@Name("kiwiImporter")
@Scope(ScopeType.EVENT)
public class KiwiImporter {

    private static final Logger log = Logger.getLogger(KiwiImporter.class);

    public static final String DATA_FILE = "kiwi/kiwi.xml";

    @In(create = true)
    private EntityManager entityManager;
    @In(create = true)
    private EnvironmentService environmentService;
    @In(create = true)
    private SiteService siteService;
    @In(create = true)
    private AuthService authService;
    /**
     * Set by the engine in the application context.
     */
    @In(required = false)
    private String serverName;

    public void doImport() {
        Element root;
        try {
            InputStream stream = KiwiImporter.class.getClassLoader().getResourceAsStream(DATA_FILE);
            if (stream == null) {
                throw new IllegalStateException("Kiwi data not found on the classpath: " + DATA_FILE);
            }
            try {
                root = XML.getRootElement(stream);
            } finally {
                stream.close();
            }
        } catch (DocumentException | IOException e) {
            throw new IllegalStateException("Unable to read " + DATA_FILE, e);
        }
        // Only direct children named Environment are read, in document order; other elements of
        // the root are ignored.
        for (Element element : (List<Element>) root.elements("Environment")) {
            importEnvironment(element);
        }
        // Writes the pending changes now, so database errors show up inside doImport.
        entityManager.flush();
    }

    private void importEnvironment(Element element) {
        String name = element.elementTextTrim("Name");
        Environment environment = environmentService.getEnvironmentByName(name);
        // An environment found by name is changed in place and not saved again; only a new one
        // goes through save.
        boolean isNew = environment == null;
        if (isNew) {
            environment = new Environment();
            environment.setName(name);
        }
        // The Environment setters ignore null, so a missing Owner or count keeps the current
        // value. For example, with no ItemsPerPage element toInteger gives null and a new
        // environment keeps its default of 10.
        environment.setOwner(element.elementTextTrim("Owner"));
        environment.setItemsPerPage(toInteger(element.elementTextTrim("ItemsPerPage")));
        environment.setItemsPerFeed(toInteger(element.elementTextTrim("ItemsPerFeed")));
        if (isNew) {
            // Saved before the loops below, so its sites and users refer to a stored environment.
            environmentService.save(environment);
        }
        for (Element siteElem : (List<Element>) element.elements("Site")) {
            String hostName = siteElem.getTextTrim().replace("${serverName}", serverName == null ? "localhost" : serverName);
            Site site = siteService.getSiteByHostName(hostName);
            if (site == null) {
                siteService.save(new Site(environment, hostName));
            } else {
                // A host listed under two environments ends up with whichever is imported last.
                site.setEnvironment(environment);
            }
        }
        for (Element userElem : (List<Element>) element.elements("User")) {
            importUser(environment, userElem);
        }
        log.info("Imported " + environment);
    }

    private void importUser(Environment environment, Element element) {
        String username = element.elementTextTrim("Username");
        User user = siteService.getUserByUsername(environment, username);
        boolean isNew = user == null;
        if (isNew) {
            user = new User(environment);
            user.setUsername(username);
        }
        // The text must match a UserType constant exactly; a missing or unknown Type throws and
        // stops the import.
        user.setType(UserType.valueOf(element.elementTextTrim("Type")));
        user.setName(element.elementTextTrim("Name"));
        String password = element.elementTextTrim("Password");
        // Only the placeholder part is replaced, so "x${contentAdminPassword}" with admin password
        // "p" becomes "xp".
        if (password != null && password.contains("${contentAdminPassword}")) {
            String adminPassword = getAdminPassword();
            if (StringUtils.isBlank(adminPassword)) {
                log.warn("No admin password given (system property contentAdminPassword or environment variable "
                        + "CONTENT_ADMIN_PASSWORD): user " + username + " of " + environment.getName()
                        + " gets no new password, and cannot sign in unless it had one");
                password = null;
            } else {
                password = password.replace("${contentAdminPassword}", adminPassword);
            }
        }
        user.setPassword(password);
        if (isNew) {
            siteService.save(user);
        }
        // Groups are only added; a membership no longer listed in the file stays.
        for (Element groupElem : (List<Element>) element.elements("Group")) {
            authService.addToGroup(user, groupElem.getTextTrim());
        }
    }

    private static String getAdminPassword() {
        String password = System.getProperty("contentAdminPassword");
        // An empty or blank system property also falls back to the environment variable, and the
        // result can still be null.
        if (StringUtils.isBlank(password)) {
            password = System.getenv("CONTENT_ADMIN_PASSWORD");
        }
        return password;
    }

    private static Integer toInteger(String value) {
        // Blank or missing text gives null, so the setter keeps the current value; "25" gives 25
        // and "ten" throws NumberFormatException.
        return StringUtils.isBlank(value) ? null : Integer.valueOf(value);
    }
}
