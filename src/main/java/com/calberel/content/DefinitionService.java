/*
 * Reads and writes the definition model of an environment through JPA. This covers content
 * definitions, the relationship definitions that link an A-side to a B-side content definition,
 * relationship kinds, property sheet groups and property sheets, plus the script object attached
 * to a content definition. Each query is built per call on the injected entity manager, and most
 * carry Hibernate hints that cache their results in the "query.definitionService" region. Paged
 * listings run a count query first, hand the total to the Pager, and then read the page window
 * back from it. Uid lookups upper-case and trim the uid, and the uid and name lookups return null
 * unless exactly one row matches.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.utils.Pager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Seam creates one instance per request (event scope), so the injected entity manager and any
 * state live only for that request.
 */
@Name("definitionService")
@Scope(ScopeType.EVENT)
public class DefinitionService {

    private final static Logger log = Logger.getLogger(DefinitionService.class);

    /**
     * With create = true, Seam builds the component named entityManager if none exists yet, so the
     * field is populated before any method runs.
     */
    @In(create = true)
    private EntityManager entityManager;

    /**
     * Returns the A side of every relationship whose B side is the given definition. Association
     * relationships are skipped, so only structural parents remain. There is no DISTINCT, so an A
     * linked to this B by two non-association relationships appears twice.
     */
    public List<ContentDefinition> getParentContentDefinitions(ContentDefinition contentDefinitionB) {
        String hql = "SELECT rd.contentDefinitionA FROM RelationshipDefinition rd WHERE " +
                "rd.contentDefinitionB.id = :contentDefinitionBId AND " +
                "rd.relationshipType != :relationshipType";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("contentDefinitionBId", contentDefinitionB.getId());
        // The enum constant is bound directly and compared with != in the HQL, so every other
        // relationship type counts as a parent link.
        parameters.put("relationshipType", RelationshipType.ASSOCIATION);
        Query query = entityManager.createQuery(hql);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        return query.getResultList();
    }

    /**
     * Finds a definition in the environment that never appears as the B side of any relationship
     * there, that is, one with no parent. It returns null when every definition has a parent or
     * the environment has none.
     */
    public ContentDefinition getRootContentDefinition(Environment environment) {
        // The subquery gathers every B-side id in the same environment. Any definition not among
        // them is a root candidate; for example, with A→B and B→C only A qualifies.
        String hql = "SELECT cd FROM ContentDefinition cd WHERE cd.environment.id = :environmentId AND " +
                "cd.id NOT IN (" +
                "SELECT rd.contentDefinitionB.id FROM RelationshipDefinition rd WHERE " +
                "rd.environment.id = :environmentId" +
                ")";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", environment.getId());
        // Unlike the other cached queries here, this one uses the "query.contentService" region,
        // so its cached result is kept apart from the "query.definitionService" entries.
        Query query = entityManager.createQuery(hql)
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.contentService");
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        List<ContentDefinition> results = query.getResultList();
        // The query has no ORDER BY, so if several definitions lack a parent, which one comes back
        // first is up to the database.
        if (!results.isEmpty()) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Not filtered by environment: returns definitions from every environment.
     */
    public List<ContentDefinition> getContentDefinitions() {
        return entityManager.createQuery("FROM ContentDefinition cd")
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.definitionService")
                .getResultList();
    }

    public List<ContentDefinition> getContentDefinitions(Environment environment) {
        return entityManager.createQuery("FROM ContentDefinition cd WHERE cd.environment.id = :environmentId")
                .setParameter("environmentId", environment.getId())
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.definitionService")
                .getResultList();
    }

    /**
     * Returns one page of the environment's definitions sorted by name and updates the pager with
     * the total and the page size actually found. For example, 23 rows with 10 per page and page 3
     * requested gives a window that starts at the pager's start offset and holds 3 rows.
     */
    public List<ContentDefinition> getContentDefinitions(Environment environment, Pager pager) {
        String fullSelect = "SELECT cd ";
        String countSelect = "SELECT count(cd) ";
        String query = "FROM ContentDefinition cd WHERE cd.environment.id = :environmentId ";
        // The same parameter map is bound to both the page query and the count query, so the two
        // always filter on the same environment.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", environment.getId());
        Query q = entityManager.createQuery(fullSelect + query + " ORDER BY cd.name")
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.definitionService");
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            q.setParameter(param.getKey(), param.getValue());
        }
        // The count reuses the same FROM/WHERE text without ORDER BY. The select-count string and
        // the page query share one filter, so any change to the condition applies to both.
        Query countQuery = entityManager.createQuery(countSelect + query)
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.definitionService");
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            countQuery.setParameter(param.getKey(), param.getValue());
        }
        Long count = (Long) countQuery.getSingleResult();
        // The total must reach the pager before goRequestedPage, and the window is read only after
        // that call, so getStart and getItemsPerPage reflect the requested page.
        pager.setItems(count.intValue());
        pager.goRequestedPage();
        // The start offset is cast to int because setFirstResult takes an int.
        List<ContentDefinition> cds = q.setMaxResults(pager.getItemsPerPage()).setFirstResult((int) pager.getStart()).getResultList();
        // The number of rows actually returned is recorded, which on the last page can be fewer
        // than the page size.
        pager.setItemsFound(cds.size());
        return cds;
    }

    /**
     * Returns null for a null uid without querying.
     */
    public ContentDefinition getContentDefinitionByUid(Environment environment, String uid) {
        if (uid != null) {
            // The uid is upper-cased and trimmed before binding, so " abc " matches a stored
            // "ABC". Stored uids therefore only match if kept in upper case without surrounding
            // spaces.
            List<ContentDefinition> contentDefinitions = entityManager.createQuery("FROM ContentDefinition cd WHERE cd.uid = :uid AND cd.environment.id = :environmentId")
                    .setParameter("uid", uid.toUpperCase().trim())
                    .setParameter("environmentId", environment.getId())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.definitionService")
                    .getResultList();
            // Zero matches and more than one match both yield null, so callers cannot tell a
            // missing uid from a duplicated one.
            if (contentDefinitions.size() == 1) {
                return contentDefinitions.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Unlike the uid lookup, the name is only trimmed: the match is case-sensitive, so "Article"
     * does not find "article".
     */
    public ContentDefinition getContentDefinitionByName(Environment environment, String name) {
        if (name != null) {
            List<ContentDefinition> contentDefinitions = entityManager.createQuery("FROM ContentDefinition cd WHERE cd.name = :name AND cd.environment.id = :environmentId")
                    .setParameter("name", name.trim())
                    .setParameter("environmentId", environment.getId())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.definitionService")
                    .getResultList();
            if (contentDefinitions.size() == 1) {
                return contentDefinitions.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * persist makes the entity managed; the insert is written when the surrounding transaction
     * flushes.
     */
    public void save(ContentDefinition contentDefinition) {
        entityManager.persist(contentDefinition);
    }

    /**
     * JPA remove needs a managed instance in this entity manager; a detached definition raises
     * IllegalArgumentException instead of being deleted.
     */
    public void remove(ContentDefinition contentDefinition) {
        entityManager.remove(contentDefinition);
    }

    /**
     * Same count, page and found-count sequence as the content definition listing, applied to
     * relationship definitions ordered by name; the alias cd here refers to a relationship
     * definition.
     */
    public List<RelationshipDefinition> getRelationshipDefinitions(Environment environment, Pager pager) {
        String fullSelect = "SELECT cd ";
        String countSelect = "SELECT count(cd) ";
        String query = "FROM RelationshipDefinition cd WHERE cd.environment.id = :environmentId ";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", environment.getId());
        Query q = entityManager.createQuery(fullSelect + query + " ORDER BY cd.name")
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.definitionService");
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            q.setParameter(param.getKey(), param.getValue());
        }
        Query countQuery = entityManager.createQuery(countSelect + query)
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.definitionService");
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            countQuery.setParameter(param.getKey(), param.getValue());
        }
        Long count = (Long) countQuery.getSingleResult();
        pager.setItems(count.intValue());
        pager.goRequestedPage();
        List<RelationshipDefinition> relationshipDefinitions = q.setMaxResults(pager.getItemsPerPage()).setFirstResult((int) pager.getStart()).getResultList();
        pager.setItemsFound(relationshipDefinitions.size());
        return relationshipDefinitions;
    }

    /**
     * Unpaged and without cache hints, so each call reads the relationship definitions from the
     * database.
     */
    public List<RelationshipDefinition> getRelationshipDefinitions(Environment environment) {
        return entityManager.createQuery("SELECT rd FROM RelationshipDefinition rd WHERE rd.environment.id = :environmentId")
                .setParameter("environmentId", environment.getId())
                .getResultList();
    }

    /**
     * The environment is taken from the A-side definition, so the match is limited to
     * relationships starting at that definition in its own environment; a null uid returns null.
     */
    public RelationshipDefinition getRelationshipDefinitionByUid(ContentDefinition contentDefinitionA, String uid) {
        if (uid != null) {
            List<RelationshipDefinition> relationshipDefinitions = entityManager.createQuery("FROM RelationshipDefinition rd WHERE " +
                    "rd.environment.id = :environmentId AND " +
                    "rd.contentDefinitionA.id = :contentDefinitionAId AND " +
                    "rd.uid = :uid")
                    .setParameter("environmentId", contentDefinitionA.getEnvironment().getId())
                    .setParameter("contentDefinitionAId", contentDefinitionA.getId())
                    .setParameter("uid", uid.toUpperCase().trim())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.definitionService")
                    .getResultList();
            if (relationshipDefinitions.size() == 1) {
                return relationshipDefinitions.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Matches the name against nameA, the name as seen from the A side, trimmed but
     * case-sensitive.
     */
    public RelationshipDefinition getRelationshipDefinitionByName(ContentDefinition contentDefinitionA, String name) {
        if (name != null) {
            List<RelationshipDefinition> relationshipDefinitions = entityManager.createQuery("FROM RelationshipDefinition rd WHERE " +
                    "rd.environment.id = :environmentId AND " +
                    "rd.contentDefinitionA.id = :contentDefinitionAId AND " +
                    "rd.nameA = :name")
                    .setParameter("environmentId", contentDefinitionA.getEnvironment().getId())
                    .setParameter("contentDefinitionAId", contentDefinitionA.getId())
                    .setParameter("name", name.trim())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.definitionService")
                    .getResultList();
            if (relationshipDefinitions.size() == 1) {
                return relationshipDefinitions.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void save(RelationshipDefinition rd) {
        entityManager.persist(rd);
    }

    public void remove(RelationshipDefinition rd) {
        entityManager.remove(rd);
    }

    /**
     * Lists every relationship kind of the environment, regardless of which relationship
     * definition it belongs to.
     */
    public List<RelationshipKind> getRelationshipKinds(Environment environment) {
        return entityManager.createQuery("FROM RelationshipKind cd WHERE cd.environment.id = :environmentId")
                .setParameter("environmentId", environment.getId())
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.definitionService")
                .getResultList();
    }

    /**
     * Scoped to the relationship definition's environment and id, so the same uid may be reused
     * under different definitions; the uid is upper-cased and trimmed.
     */
    public RelationshipKind getRelationshipKindByUid(RelationshipDefinition rd, String uid) {
        if (uid != null) {
            List<RelationshipKind> relationshipKinds = entityManager.createQuery("FROM RelationshipKind rk WHERE rk.environment.id = :environmentId AND rk.definition.id = :relationshipDefinitionId AND rk.uid = :uid ")
                    .setParameter("environmentId", rd.getEnvironment().getId())
                    .setParameter("relationshipDefinitionId", rd.getId())
                    .setParameter("uid", uid.toUpperCase().trim())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.definitionService")
                    .getResultList();
            if (relationshipKinds.size() == 1) {
                return relationshipKinds.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void remove(RelationshipKind rk) {
        entityManager.remove(rk);
    }

    public void save(RelationshipKind rk) {
        entityManager.persist(rk);
    }

    /**
     * Uid is upper-cased and trimmed; null uid, no match or duplicate matches all give null.
     */
    public PropertySheetGroup getPropertySheetGroupByUid(Environment environment, String uid) {
        if (uid != null) {
            List<PropertySheetGroup> propertySheetGroups = entityManager.createQuery("FROM PropertySheetGroup cd WHERE cd.uid = :uid AND cd.environment.id = :environmentId")
                    .setParameter("uid", uid.toUpperCase().trim())
                    .setParameter("environmentId", environment.getId())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.definitionService")
                    .getResultList();
            if (propertySheetGroups.size() == 1) {
                return propertySheetGroups.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void save(PropertySheetGroup psg) {
        entityManager.persist(psg);
    }

    public void remove(PropertySheetGroup psg) {
        entityManager.remove(psg);
    }

    public void save(PropertySheet ps) {
        entityManager.persist(ps);
    }

    public void remove(PropertySheet ps) {
        entityManager.remove(ps);
    }

    /**
     * Looks up a sheet inside one group, taking the environment from the group, so equal uids in
     * other groups are not matched.
     */
    public PropertySheet getPropertySheetByUid(PropertySheetGroup psg, String uid) {
        if (uid != null) {
            List<PropertySheet> propertySheets = entityManager.createQuery("FROM PropertySheet cd WHERE cd.environment.id = :environmentId AND cd.propertySheetGroup.id = :propertySheetGroupId AND cd.uid = :uid")
                    .setParameter("environmentId", psg.getEnvironment().getId())
                    .setParameter("propertySheetGroupId", psg.getId())
                    .setParameter("uid", uid.toUpperCase().trim())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.definitionService")
                    .getResultList();
            if (propertySheets.size() == 1) {
                return propertySheets.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Builds the script object for a definition. The script language names an engine by file
     * extension, the script text is loaded as a classpath resource, and the result comes from
     * calling the script's getInstance function. Every failure that is caught is logged and turned
     * into null; a ClassCastException from either cast is not caught and reaches the caller.
     */
    public ContentScript getScript(ContentDefinition definition) {
        String scriptLanguage = definition.getScriptLanguage();
        String script = definition.getScript();
        if (StringUtils.isNotBlank(scriptLanguage) && StringUtils.isNotBlank(script)) {
            // The language is used as a file extension, so a value such as "js" selects whichever
            // installed engine registers that extension; null means no engine does.
            ScriptEngine engine = new ScriptEngineManager().getEngineByExtension(scriptLanguage);
            if (engine == null) {
                log.error("Unable to find engine '" + scriptLanguage + "' for content script '" + script + "'");
                return null;
            }

            try {
                // Read script from classpath resource
                InputStream stream = definition.getClass().getResourceAsStream("/" + script);
                // The leading "/" makes the resource name absolute, so the script is resolved from
                // the classpath root rather than relative to the definition class's package.
                if (stream == null) {
                    log.error("Unable to find content script: " + script);
                    return null;
                }
                // The reader uses the platform default charset. readLine strips line terminators,
                // so each line gets "\n" back, keeping line-based syntax and error positions
                // intact.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer scriptBuffer = new StringBuffer();
                String inLine;
                try {
                    while ((inLine = reader.readLine()) != null) {
                        scriptBuffer.append(inLine).append("\n");
                    }
                } finally {
                    // Closing the reader also closes the underlying resource stream, even if
                    // reading fails.
                    reader.close();
                }

                // Evaluate script
                engine.eval(scriptBuffer.toString());

                // Instantiate class for script
                try {
                    // The engine must implement Invocable, and the evaluated script must define a
                    // global getInstance function whose return value is a ContentScript.
                    return (ContentScript) ((Invocable) engine).invokeFunction("getInstance");
                } catch (NoSuchMethodException e) {
                    log.error("Unable to set content script: " + script, e);
                    return null;
                }
            } catch (IOException e) {
                log.error("Unable to load content script: " + script, e);
                return null;
            } catch (ScriptException se) {
                log.error("Unable to evaluate content script: " + script, se);
                return null;
            }
        }
        // Reached when either the language or the script name is blank, meaning the definition has
        // no script.
        return null;
    }
}
