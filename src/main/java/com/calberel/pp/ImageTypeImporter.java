/*
 * Imports image types from XML files in export/imageTypes. doImport resolves the named
 * environment, puts it and the guest user into the Seam event context, then walks the folder. Each
 * file's root element is matched to an image type by its uid attribute, then by its Key child,
 * else a new type is created. The type is filled from the element, saved only when the entity
 * manager does not hold it, and flushed. The environment field, set by doImport, scopes every
 * lookup.
 */
package com.calberel.pp;

import com.calberel.content.ImageService;
import com.calberel.content.ImageType;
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
@Name("imageTypeImporter")
@Scope(ScopeType.EVENT)
public class ImageTypeImporter {

    private static final Logger log = Logger.getLogger(ImageTypeImporter.class);

    @In(create = true)
    private EntityManager entityManager;

    @In(create = true)
    private ImageService imageService;

    /**
     * Set by doImport before any file is read; null until then.
     */
    private Environment environment;

    public void doImport(String env) {
        environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(env);
        User user = KiwiBeans.getSiteService().getUserByUsername(environment,  "guest");
        Contexts.getEventContext().set("environment", environment);
        Contexts.getEventContext().set("user", user);
        importImageTypes();
    }

    private void importImageTypes() {
        File exportDir = new File("export");
        File imageTypesDir = new File(exportDir, "imageTypes");
        // a missing folder imports nothing
        for (File file : imageTypesDir.isDirectory() ? imageTypesDir.listFiles() : new File[0]) {
            if (file.isFile()) {
                importImageType(file);
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or parsed. The failure is logged at debug level
     * only, so the remaining files are still imported.
     */
    private ImageType importImageType(File file) {
        ImageType it = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            it = importImageType(XML.getRootElement(fis));
        } catch (FileNotFoundException e) {
            log.debug("importImageType() caught FileNotFoundException: " + e.getMessage());
        } catch (DocumentException e) {
            log.debug("importImageType() caught DocumentException: " + e.getMessage());
        } finally {
            // Always runs; closeQuietly accepts the null stream left when the open fails.
            IOUtils.closeQuietly(fis);
        }
        return it;
    }

    private ImageType importImageType(Element element) {
        ImageType imageType = getImageType(element);
        entityManager.flush();
        return imageType;
    }

    private ImageType getImageType(Element element) {
        ImageType it = imageService.getImageTypeByUid(environment, element.attributeValue("uid"));
        if (it == null) {
            // The fallback match uses the Key child, not a name, so two files with the same Key
            // and no matching uid update one image type.
            it = imageService.getImageType(environment, element.elementText("Key"));
            if (it == null) {
                it = new ImageType(environment);
            }
        }
        it.populate(element);
        // New types are saved; a type the entity manager already holds is written by the flush
        // that follows.
        if (!entityManager.contains(it)) {
            imageService.save(it);
        }
        entityManager.flush();
        return it;
    }
}
