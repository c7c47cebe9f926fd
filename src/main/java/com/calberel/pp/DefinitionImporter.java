/*
 * Imports content definitions, with their property sheet group and relationship definitions, from
 * XML files in export/contentDefinitions. doImport sets the environment and puts it and the guest
 * user into the Seam event context. Each file's root element then goes through
 * importContentDefinition. The definition itself is matched or created first; then an optional
 * PropertySheetGroup child and an optional RelationshipDefinitions child are applied to it. Every
 * level follows the same steps: look up by uid attribute, fall back to a name, create when nothing
 * matches, populate from the element, flush. The environment field scopes all lookups and must be
 * set by doImport first.
 */
package com.calberel.pp;

import com.calberel.content.ContentDefinition;
import com.calberel.content.DefinitionService;
import com.calberel.content.PropertySheet;
import com.calberel.content.PropertySheetGroup;
import com.calberel.content.RelationshipDefinition;
import com.calberel.content.RelationshipKind;
import com.calberel.kiwi.Environment;
import com.calberel.kiwi.KiwiBeans;
import com.calberel.kiwi.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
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
@Name("definitionImporter")
@Scope(ScopeType.EVENT)
public class DefinitionImporter {

    private static final Logger log = Logger.getLogger(DefinitionImporter.class);

    @In(create = true)
    private EntityManager entityManager;

    @In(create = true)
    private DefinitionService definitionService;

    /**
     * Set by doImport; read by the definition and property sheet group lookups.
     */
    private Environment environment;

    public void doImport(String env) {
        environment = KiwiBeans.getEnvironmentService().getEnvironmentByName(env);
        User user = KiwiBeans.getSiteService().getUserByUsername(environment,  "guest");
        Contexts.getEventContext().set("environment", environment);
        Contexts.getEventContext().set("user", user);
        importDefinitions();
    }

    private void importDefinitions() {
        File exportDir = new File("export");
        File cdDir = new File(exportDir, "contentDefinitions");
        // a missing folder imports nothing
        for (File file : cdDir.isDirectory() ? cdDir.listFiles() : new File[0]) {
            if (file.isFile()) {
                importContentDefinition(file);
            }
        }
    }

    /**
     * Returns null when the file cannot be opened or parsed; the failure is only logged at debug
     * level, and the next file is still imported.
     */
    private ContentDefinition importContentDefinition(File file) {
        ContentDefinition cd = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            cd = importContentDefinition(XML.getRootElement(fis));
        } catch (FileNotFoundException e) {
            log.debug("importContentDefinition() caught FileNotFoundException: " + e.getMessage());
        } catch (DocumentException e) {
            log.debug("importContentDefinition() caught DocumentException: " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return cd;
    }

    private ContentDefinition importContentDefinition(Element element) {
        ContentDefinition cd = getContentDefinition(element);
        // Both children are optional; a definition element with neither updates only the
        // definition's own fields.
        if (element.element("PropertySheetGroup") != null) {
            PropertySheetGroup psg = getPropertySheetGroup(element.element("PropertySheetGroup"));
            cd.setPropertySheetGroup(psg);
        }
        if (element.element("RelationshipDefinitions") != null) {
            importRelationshipDefinitions(cd, element.element("RelationshipDefinitions"));
        }
        entityManager.flush();
        return cd;
    }

    /**
     * Each child element describes one relationship from cdA to another definition. That other
     * definition is itself matched or created from the OtherContentDefinition child, so importing
     * one file can create or update the definitions it refers to.
     */
    private void importRelationshipDefinitions(ContentDefinition cdA, Element element) {
        for (Element rdElem : (List<Element>) element.elements()) {
            ContentDefinition cdB = getContentDefinition(rdElem.element("OtherContentDefinition"));
            RelationshipDefinition rd = getRelationshipDefinition(cdA, cdB, rdElem);
            // Kinds are optional for each relationship definition.
            if (rdElem.element("RelationshipKinds") != null) {
                for (Element rkElem : (List<Element>) rdElem.element("RelationshipKinds").elements()) {
                    getRelationshipKind(rd, rkElem);
                }
            }
        }
    }

    /**
     * Looks only among cdA's relationship definitions: by uid, then by Name, else it makes a new
     * one joining cdA to cdB. Unlike the definition and group paths, it calls no save; it only
     * flushes after populate.
     */
    private RelationshipDefinition getRelationshipDefinition(ContentDefinition cdA, ContentDefinition cdB, Element rdElem) {
        RelationshipDefinition rd = cdA.getBRelationshipDefinitionByUid(rdElem.attributeValue("uid"));
        if (rd == null) {
          String rName = rdElem.elementText("Name");
          // A blank or missing Name skips the name lookup. An element with no matching uid and no
          // name therefore always gets a new relationship definition.
          if(!StringUtils.isBlank(rName)) {
            rd = cdA.getBRelationshipDefinitionByName(rName);
          }
          if (rd == null) {
              rd = new RelationshipDefinition(cdA, cdB);
          }
        }
        rd.populate(rdElem);
        entityManager.flush();
        return rd;
    }

    /**
     * Matches by uid, then by the NameA and NameB pair together. A new kind is created with NameA
     * alone, and populate then applies the element to it.
     */
    private RelationshipKind getRelationshipKind(RelationshipDefinition rd, Element rkElem) {
        RelationshipKind rk = rd.getRelationshipKindByUid(rkElem.attributeValue("uid"));
        if (rk == null) {
            rk = rd.getRelationshipKindByName(rkElem.elementText("NameA"), rkElem.elementText("NameB"));
            if (rk == null) {
                rk = new RelationshipKind(rd, rkElem.elementText("NameA"));
            }
        }
        rk.populate(rkElem);
        entityManager.flush();
        return rk;
    }

    /**
     * Group lookup is by uid only, with no name fallback, so a group without a matching uid is
     * always created anew.
     */
    private PropertySheetGroup getPropertySheetGroup(Element element) {
        PropertySheetGroup psg = definitionService.getPropertySheetGroupByUid(environment, element.attributeValue("uid"));
        if (psg == null) {
            psg = new PropertySheetGroup(environment);
        }
        psg.populate(element);
        // Only a group the entity manager does not hold is saved; a held group's changes go out
        // with the flush.
        if (!entityManager.contains(psg)) {
            definitionService.save(psg);
        }
        // The group is saved and flushed before its sheets are created against it. The
        // PropertySheets child is required: dom4j returns null for a missing child, and the loop
        // then throws.
        entityManager.flush();
        // create or update the group's property sheets
        for (Element psElem : (List<Element>) element.element("PropertySheets").elements()) {
            getPropertySheet(psg, psElem);
        }
        return psg;
    }

    /**
     * Matched within the group by uid only; otherwise a new sheet is created in that group.
     */
    private PropertySheet getPropertySheet(PropertySheetGroup psg, Element psElem) {
        PropertySheet ps = psg.getPropertySheetByUid(psElem.attributeValue("uid"));
        if (ps == null) {
            ps = new PropertySheet(psg);
        }
        ps.populate(psElem);
        entityManager.flush();
        return ps;
    }

    /**
     * Used both for the top-level definition and for relationship targets: matched by uid, then by
     * Name, else created. It is saved only when the entity manager does not already hold it.
     */
    private ContentDefinition getContentDefinition(Element element) {
        ContentDefinition cd = definitionService.getContentDefinitionByUid(environment, element.attributeValue("uid"));
        if (cd == null) {
            cd = definitionService.getContentDefinitionByName(environment, element.elementText("Name"));
            if (cd == null) {
                cd = new ContentDefinition(environment);
            }
        }
        cd.populate(element);
        if (!entityManager.contains(cd)) {
            definitionService.save(cd);
        }
        entityManager.flush();
        return cd;
    }
}
