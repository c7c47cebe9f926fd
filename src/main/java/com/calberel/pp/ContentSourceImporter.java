/*
 * Imports content sources from XML files in export/contentSources into the environment named by
 * the caller. doImport resolves that environment and puts it and the guest user into the Seam
 * event context. It then walks the folder. Each file's root element is matched to an existing
 * source by its uid attribute, else by its Name child, else a new source is made. The source is
 * filled from the element, saved only when the entity manager does not already hold it, and
 * flushed. The environment field is set by doImport and read by every lookup, so doImport must run
 * first.
 */
package com.calberel.pp;

import com.calberel.content.ContentService;
import com.calberel.content.ContentSource;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.KiwiBeans;
import com.calberel.kiwi.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.persistence.EntityManager;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.contexts.Contexts;
import org.jboss.seam.util.XML;

@SuppressWarnings("unchecked")
@Name("contentSourceImporter")
@Scope(ScopeType.EVENT)
public class ContentSourceImporter {

    private static final Logger log = Logger.getLogger(ContentSourceImporter.class);

    @In(create = true)
    private EntityManager entityManager;

    @In(create = true)
    private ContentService contentService;

    /**
     * Null until doImport sets it; every lookup below is scoped to it.
     */
    private Environment environment;

    public void doImport(String env) {
        // Resolved first because the guest user lookup on the next line needs the environment.
        environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(env);
        User user = KiwiBeans.getSiteService().getUserByUsername(environment,  "guest");
        // Stored under these names in the Seam event context, where components resolved later in
        // the same request can look them up.
        Contexts.getEventContext().set("environment", environment);
        Contexts.getEventContext().set("user", user);
        importContentSources();
    }

    private void importContentSources() {
        File exportDir = new File("export");
        File contentSourcesDir = new File(exportDir, "contentSources");
        // Only regular files are imported. Subdirectories are skipped.
        // a missing folder imports nothing
        for (File file : contentSourcesDir.isDirectory() ? contentSourcesDir.listFiles() : new File[0]) {
            if (file.isFile()) {
                importContentSource(file);
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or is not well-formed XML. Either failure is
     * logged at debug level only, so the folder walk goes on to the next file.
     */
    private ContentSource importContentSource(File file) {
        ContentSource source = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            source = importContentSource(XML.getRootElement(fis));
        } catch (FileNotFoundException e) {
            log.debug("importContentSource() caught FileNotFoundException: " + e.getMessage());
        } catch (DocumentException e) {
            log.debug("importContentSource() caught DocumentException: " + e.getMessage());
        } finally {
            // Runs on every path; closeQuietly accepts the null stream left behind when the open
            // fails.
            IOUtils.closeQuietly(fis);
        }
        return source;
    }

    private ContentSource importContentSource(Element element) {
        ContentSource contentSource = getContentSource(element);
        entityManager.flush();
        return contentSource;
    }

    private ContentSource getContentSource(Element element) {
        ContentSource contentSource = contentService.getContentSourceByUid(environment, element.attributeValue("uid"));
        if (contentSource == null) {
            contentSource = contentService.getContentSourceByName(environment, element.elementText("Name"));
            if (contentSource == null) {
                contentSource = new ContentSource(environment);
            }
        }
        contentSource.populate(element);
        // When the entity manager already holds the source, the changes made by populate reach the
        // database with the flush; otherwise the source is saved first.
        if (!entityManager.contains(contentSource)) {
            contentService.save(contentSource);
        }
        entityManager.flush();
        return contentSource;
    }
}
