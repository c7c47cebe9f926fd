/*
 * Reads and writes the content graph (content sources, contents, relationships and reports)
 * through the injected JPA EntityManager, mostly with HQL built as strings. Many relationship
 * readers take their sort, status and paging settings from a PropertiesHolder, keyed by the
 * relationship definition's var name. They append optional WHERE clauses, fill a named-parameter
 * map that must match those clauses, and run the query. Results then pass through the
 * updateWithContentExtension overloads, which attach ContentExtension rows to each contentB, with
 * one query per extension class. The getPath methods resolve a content's path from its first
 * composite parent relationship, and the getNeighbours pair pages through siblings using the
 * ordered id list from getRelationshipIds.
 */
package com.calberel.content;

import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.Environment;
import com.calberel.utils.Pager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Seam component in event scope, so a new instance serves each request event and holds no state of
 * its own besides the injected EntityManager.
 */
@Name("contentService")
@Scope(ScopeType.EVENT)
public class ContentService {

    private static final Logger log = Logger.getLogger(ContentService.class);

    /**
     * create=true lets Seam create the EntityManager component if the context has none yet; every
     * query and persist in this class uses it.
     */
    @In(create = true)
    private EntityManager entityManager;

    /**
     * Returns the first ContentSource with this uid in the environment, or null when nothing
     * matches; with several matches the first is whatever the database returns, since there is no
     * ORDER BY.
     */
    public ContentSource getContentSourceByUid(Environment environment, String uid) {
        String hql = "SELECT cs FROM ContentSource cs WHERE cs.environment = :environment AND cs.uid = :uid";
        // The cacheable hint is false, so this lookup does not use Hibernate's query cache and
        // always reads the database.
        Query query = entityManager.createQuery(hql)
                .setHint("org.hibernate.cacheable", false)
                .setHint("org.hibernate.cacheRegion", "query.imageService");
        query.setParameter("environment", environment);
        query.setParameter("uid", uid);
        List<ContentSource> results = query.getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        }
        return null;
    }

    /**
     * Same lookup as getContentSourceByUid but by name: first match or null, with the query cache
     * off.
     */
    public ContentSource getContentSourceByName(Environment environment, String name) {
        String hql = "SELECT cs FROM ContentSource cs WHERE cs.environment = :environment AND cs.name = :name";
        Query query = entityManager.createQuery(hql)
                .setHint("org.hibernate.cacheable", false)
                .setHint("org.hibernate.cacheRegion", "query.imageService");
        query.setParameter("environment", environment);
        query.setParameter("name", name);
        List<ContentSource> results = query.getResultList();
        if (!results.isEmpty()) {
            return results.get(0);
        }

        return null;
    }

    /**
     * No path is given, so the definition's sort settings alone decide which relationship is
     * returned.
     */
    public Relationship getRelationship(Content contentA, RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder) {
        return getRelationship(contentA, relationshipDefinition, null, propertiesHolder);
    }

    /**
     * Returns only the top-ranked relationship from contentA under this definition, after the
     * status filter and an optional path filter, with its contentB extension loaded; returns null
     * when none qualifies.
     */
    public Relationship getRelationship(Content contentA, RelationshipDefinition relationshipDefinition, String path, PropertiesHolder propertiesHolder) {
        String sortBy;
        String sortOrder;
        // Single and single-with-history definitions always take the newest by created and ignore
        // configured sorting; "instance" is treated as no path rather than as a filter.
        if (relationshipDefinition.isSingle() || relationshipDefinition.isSingleWithHistory()) {
            sortBy = "r.created";
            sortOrder = "DESC";
            if (path != null && path.equalsIgnoreCase("instance")) {
                path = null;
            }
        } else {
            // For other definitions, sortBy and sortOrder come from the properties under the
            // definition's var name, with r.created and DESC passed as the defaults.
            sortBy = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "sortBy", "r.created").trim();
            sortOrder = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "sortOrder", "DESC").trim();
            if (path != null) {
                if (path.equalsIgnoreCase("popular")) {
                    // Ranks by score minus negative opinions, which equals 2*score - count: 7
                    // positive of 10 gives 7 - 3 = 4, while 5 of 5 gives 5 and ranks higher.
                    sortBy = "(r.opinionScoreA - (r.opinionCountA - r.opinionScoreA))";
                    sortOrder = "DESC";
                    path = null;
                } else if (path.equalsIgnoreCase("recent") || path.equalsIgnoreCase("instance") || path.equalsIgnoreCase("default")) {
                    sortBy = "r.created";
                    sortOrder = "DESC";
                    path = null;
                }
            }
        }
        String status = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "status", "INHERIT,STUB,PUBLISH,PUBLISH_ALLOW,PUBLISH_WATCH").trim();
        Set<ContentStatus> contentStatuses = ContentStatus.getContentStates(status);

        String hql = "SELECT r FROM Relationship r, Content c WHERE " +
                "r.environment.id = :environmentId AND " +
                "r.contentB.id = c.id AND " +
                "r.contentA.id = :contentAId AND " +
                "r.definition.id = :relationshipDefinitionId ";
        if (path != null) {
            // The path matches either the relationship's stored pathA or the uid of contentB,
            // which c is joined to.
            hql += "AND (r.pathA = :path OR c.uid = :path) ";
        }
        if (!contentStatuses.isEmpty()) {
            hql += "AND r.status IN (:contentStatuses) ";
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", contentA.getEnvironment().getId());
        parameters.put("contentAId", contentA.getId());
        parameters.put("relationshipDefinitionId", relationshipDefinition.getId());
        if (path != null) {
            parameters.put("path", path);
        }
        if (!contentStatuses.isEmpty()) {
            parameters.put("contentStatuses", contentStatuses);
        }
        // sortBy and sortOrder are spliced into the HQL text, so they must form a valid expression
        // over r or c. setMaxResults(1) fetches only the first row after ordering.
        Query query = entityManager.createQuery(hql + " ORDER BY " + sortBy + " " + sortOrder).setMaxResults(1);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        List<Relationship> results = query.getResultList();
        if (!results.isEmpty()) {
            return updateWithContentExtension(results.get(0));
        }
        return null;
    }

    /**
     * Returns null without querying when environment or uid is null; otherwise it returns the
     * first matching report, or null.
     */
    public Report getReportByUid(Environment environment, String uid) {
        Report report = null;
        if ((environment != null) && (uid != null)) {
            List<Report> reports = entityManager.createQuery("SELECT r FROM Report r WHERE r.environment.id = :environmentId AND r.uid = :ruid")
                    .setParameter("environmentId", environment.getId()).setParameter("ruid", uid).getResultList();
            if (reports.size() > 0) {
                report = reports.get(0);
            }
        }
        return report;
    }

    /**
     * Same null handling as getReportByUid. When a relationship is found, its contentB extension
     * is loaded before it is returned.
     */
    public Relationship getRelationshipByUid(Environment environment, String uid) {
        Relationship relationship = null;
        if ((environment != null) && (uid != null)) {
            List<Relationship> relationships = entityManager.createQuery("SELECT r FROM Relationship r WHERE r.environment.id = :environmentId AND r.uid = :relationshipUid")
                    .setParameter("environmentId", environment.getId()).setParameter("relationshipUid", uid).getResultList();
            if (relationships.size() > 0) {
                relationship = relationships.get(0);
            }
        }
        if (relationship != null) {
            return updateWithContentExtension(relationship);
        }
        return relationship;
    }

    /**
     * Returns a distinct list of Relationships by a given ContentDefinition and value
     *
     * @param content                - The content you want to get the relationsips for
     * @param relationshipDefinition - optional, inorder to filter the relationships
     * @param biDirectional          - If true will look for relationships in both contentA and B
     * @return - List of relationships.
     */
    public List<Relationship> getRelationshipsByDefinitionAndValue(Content content, RelationshipDefinition relationshipDefinition, boolean biDirectional) {
        // The field name returned by the content is spliced into the HQL paths below, so
        // comparisons use whichever Content property holds this content's value.
        String contentField = content.resolveValueToField();
        StringBuffer hql = new StringBuffer()
                .append("SELECT distinct r ")
                .append("FROM Relationship r, Content co ")
                .append("WHERE ")
                .append("r.environment.id = :environmentId ");
        if (relationshipDefinition != null) {
            hql.append("AND r.definition.id = :relationshipDefinitionId ");
        }
        // co may join to either side, so one relationship can yield two rows, one per side; SELECT
        // distinct folds them. The definition OR and the value OR are independent, so a definition
        // match on one side with a value match on the other side also qualifies.
        if (biDirectional) {
            hql.append("AND (r.contentB.id = co.id OR r.contentA.id = co.id) ")
                    .append("AND ( ")
                    .append("      r.definition.contentDefinitionB.id = :contentDefinitionId ")
                    .append("      OR  r.definition.contentDefinitionA.id = :contentDefinitionId ")
                    .append("    ) ")
                    .append("AND ( ")
                    .append("      r.contentB.").append(contentField).append(" = :contentValue")
                    .append("      OR r.contentA.").append(contentField).append(" = :contentValue")
                    .append("    )");
        } else {
            // One-directional case: only contentB is compared, both for its definition and for its
            // value.
            hql.append("AND r.contentB.id = co.id ")
                    .append("AND r.definition.contentDefinitionB.id = :contentDefinitionId ")
                    .append("AND r.contentB.").append(contentField).append(" = :contentValue");
        }

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", content.getEnvironment().getId());
        // contentValue and contentDefinitionId are always bound, because both branches use them.
        parameters.put("contentValue", content.getValue());
        parameters.put("contentDefinitionId", content.getDefinition().getId());
        if (relationshipDefinition != null) {
            parameters.put("relationshipDefinitionId", relationshipDefinition.getId());
        }

        Query query = entityManager.createQuery(hql.toString());
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        List<Relationship> relationships = query.getResultList();
        // Extensions for all contentB sides are loaded in batches, one query per extension class.
        return updateWithContentExtension(relationships);
    }

    /**
     * Returns a distinct list of Relationships by a given ContentDefinition and value
     *
     * @param content - The content you want to get the relationsips for
     * @return - List of relationships.
     */
    public List<Relationship> getRelationshipsByDefinitionAndValue(Content content) {
        // Defaults to no definition filter and matching on the contentB side only.
        return getRelationshipsByDefinitionAndValue(content, null, false);
    }


    public List<Relationship> getRelationships(Content content, RelationshipDefinition relationshipDefinition, Pager pager, PropertiesHolder propertiesHolder) {
        // Defaults: 10 items per page and a start of -1, meaning no offset. sortBy defaults to
        // r.id here, not to r.created as in the other readers.
        int itemsPerPage = propertiesHolder.getIntProperty(relationshipDefinition.getVarName(), "itemsPerPage", 10);
        int start = propertiesHolder.getIntProperty(relationshipDefinition.getVarName(), "start", -1);
        String sortBy = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "sortBy", "r.id").trim();
        String sortOrder = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "sortOrder", "DESC").trim();
        String status = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "status", "INHERIT,STUB,PUBLISH,PUBLISH_ALLOW,PUBLISH_WATCH").trim();
        Set<ContentStatus> contentStatuses = ContentStatus.getContentStates(status);

        // The pager is reset to the configured page size before counting, keeping the page the
        // caller asked for.
        if (pager != null) {
            pager.reset(0, itemsPerPage, pager.getRequestedPage());
        }

        // Only the FROM/WHERE part is built here, so the same text can follow both the count
        // select and the row select.
        StringBuffer hql = new StringBuffer()
                .append("FROM Relationship r, Content c ")
                .append("WHERE r.environment.id = :environmentId ");

        /* Associations may point either way */
        if (relationshipDefinition.isAssociation()) {
            // For associations the content may sit on either side, and c is joined to the opposite
            // side, so sort expressions on c always refer to the far content.
            hql.append("AND ((r.contentA.id = :contentId AND c.id = r.contentB.id) OR ");
            hql.append("     (r.contentB.id = :contentId AND c.id = r.contentA.id)) ");
        } else {
            // For other definitions the given content is always contentA and c is always contentB.
            hql.append("AND r.contentA.id = :contentId ");
            hql.append("AND c.id = r.contentB.id ");
        }

        // Unlike getRelationship, the status IN clause is always added here, whatever the set
        // holds.
        hql.append("AND r.definition.id = :definitionId ")
                .append("AND r.status IN (:contentStatuses) ");

        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", content.getEnvironment().getId());
        parameters.put("contentId", content.getId());
        parameters.put("definitionId", relationshipDefinition.getId());
        parameters.put("contentStatuses", contentStatuses);

        if (pager != null) {
            Query query;
            if (relationshipDefinition.isAssociation()) {
                query = entityManager.createQuery("SELECT count(distinct r) " + hql);
            } else {
                query = entityManager.createQuery("SELECT count(r) " + hql);
            }
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                query.setParameter(param.getKey(), param.getValue());
            }
            pager.setItems((Long) query.getSingleResult());
            pager.goRequestedPage();
        }
        Query query;
        if (relationshipDefinition.isAssociation()) {
            query = entityManager.createQuery("SELECT distinct r " + hql + " ORDER BY " + sortBy + " " + sortOrder);
        } else {
            query = entityManager.createQuery("SELECT r " + hql + " ORDER BY " + sortBy + " " + sortOrder);
        }
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        // The pager's page size and start take precedence over the configured itemsPerPage and
        // start.
        if (pager != null) {
            query.setMaxResults(pager.getItemsPerPage());
            query.setFirstResult((int) pager.getStart());
        } else {
            // Without a pager, -1 means no limit or no offset; itemsPerPage 5 with start 10
            // returns rows 11 to 15 in sort order.
            if (itemsPerPage != -1) {
                query.setMaxResults(itemsPerPage);
            }
            if (start != -1) {
                query.setFirstResult(start);
            }
        }

        List<Relationship> relationships = query.getResultList();
        if (pager != null) {
            // itemsFound records how many rows this page actually holds, which can be fewer than
            // the page size on the last page.
            pager.setItemsFound(relationships.size());
        }
        return updateWithContentExtension(relationships);
    }

    /**
     * Neighbours are the siblings from the same contentA under the same definition, centred on
     * this relationship's id.
     */
    public List<Relationship> getNeighbours(Relationship relationship, int padding, PropertiesHolder propertiesHolder) {
        return getNeighbours(relationship.getContentA(), relationship.getDefinition(), relationship.getId(), padding, propertiesHolder);
    }

    /**
     * Wraps the single definition in a set and filters by the workable statuses; the results get
     * no extension loading.
     */
    public List<Relationship> getWorkableRelationships(Content contentA, RelationshipDefinition relationshipDefinition) {
        Set<RelationshipDefinition> relationshipDefinitions = new HashSet<RelationshipDefinition>();
        relationshipDefinitions.add(relationshipDefinition);
        return getRelationships(contentA.getEnvironment(),
                contentA,
                relationshipDefinitions,
                ContentStatus.getWorkable());
    }

    /**
     * Same as getWorkableRelationships but with the publishable-and-stub status set.
     */
    public List<Relationship> getPublishableAndStubRelationships(Content contentA, RelationshipDefinition relationshipDefinition) {
        Set<RelationshipDefinition> relationshipDefinitions = new HashSet<RelationshipDefinition>();
        relationshipDefinitions.add(relationshipDefinition);
        return getRelationships(contentA.getEnvironment(),
                contentA,
                relationshipDefinitions,
                ContentStatus.getPublishableAndStub());
    }


    /**
     * Publishable relationships from contentA under any of the given definitions.
     */
    public List<Relationship> getPublishableRelationships(Content contentA, Set<RelationshipDefinition> relationshipDefinitions) {
        return getRelationships(contentA.getEnvironment(),
                contentA,
                relationshipDefinitions,
                ContentStatus.getPublishable());
    }

    /**
     * Passing null for contentA widens the query to every relationship in the environment under
     * these definitions.
     */
    public List<Relationship> getPublishableRelationships(Environment environment, Set<RelationshipDefinition> relationshipDefinitions) {
        return getRelationships(environment,
                null,
                relationshipDefinitions,
                ContentStatus.getPublishable());
    }

    /**
     * The statuses are bound as given, and contentB must join to a Content row. Results are
     * returned without extension loading.
     */
    public List<Relationship> getRelationships(Environment environment, Content contentA, Set<RelationshipDefinition> relationshipDefinitions, Set<ContentStatus> statuses) {
        if (!relationshipDefinitions.isEmpty()) {
            String hql = "SELECT r FROM Relationship r, Content c WHERE " +
                    "r.environment.id = :environmentId AND " +
                    "r.contentB.id = c.id AND " +
                    "r.definition IN (:relationshipDefinitions) AND " +
                    "r.status IN (:contentStatuses) ";
            if (contentA != null) {
                // No leading space is needed here, because the base query ends with a space after
                // the status clause.
                hql += "AND r.contentA.id = :contentAId";
            }
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("environmentId", environment.getId());
            parameters.put("relationshipDefinitions", relationshipDefinitions);
            parameters.put("contentStatuses", statuses);
            if (contentA != null) {
                parameters.put("contentAId", contentA.getId());
            }
            Query query = entityManager.createQuery(hql);
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                query.setParameter(param.getKey(), param.getValue());
            }
            return query.getResultList();
        } else {
            // if there are no RelationshipDefinitions, we can't return any Relationships
            return new ArrayList<Relationship>();
        }

    }

    /**
     * Returns only ids, in the same property-driven order and status filter that getNeighbours
     * uses, so list positions line up with its final query. The environment comes from the
     * definition, not from contentA.
     */
    public List<Long> getRelationshipIds(Content contentA, RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder) {
        String sortBy = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "sortBy", "r.created").trim();
        String sortOrder = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "sortOrder", "DESC").trim();
        String status = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "status", "INHERIT,STUB,PUBLISH,PUBLISH_ALLOW,PUBLISH_WATCH").trim();
        Set<ContentStatus> contentStatuses = ContentStatus.getContentStates(status);

        String hql = "FROM Relationship r, Content c WHERE " +
                "r.environment.id = :environmentId AND " +
                "r.contentA.id = :contentAId AND " +
                "r.definition.id = :definitionId AND " +
                "c.id = r.contentB.id AND " +
                "r.status IN (:contentStatuses)";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", relationshipDefinition.getEnvironment().getId());
        parameters.put("contentAId", contentA.getId());
        parameters.put("definitionId", relationshipDefinition.getId());
        parameters.put("contentStatuses", contentStatuses);

        Query idQuery = entityManager.createQuery("SELECT r.id " + hql + " ORDER BY " + sortBy + " " + sortOrder);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            idQuery.setParameter(param.getKey(), param.getValue());
        }
        return idQuery.getResultList();
    }

    // TODO: This kinda dupes a lot of code from above.
    public List<Relationship> getNeighbours(Content contentA, RelationshipDefinition relationshipDefinition, Long relationshipId, int padding, PropertiesHolder propertiesHolder) {
        // Sort and status are read with the same keys and defaults as in getRelationshipIds, so
        // the id order and the final row order agree.
        String sortBy = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "sortBy", "r.created").trim();
        String sortOrder = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "sortOrder", "DESC").trim();
        String status = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "status", "INHERIT,STUB,PUBLISH,PUBLISH_ALLOW,PUBLISH_WATCH").trim();
        Set<ContentStatus> contentStatuses = ContentStatus.getContentStates(status);

        String hql = "FROM Relationship r, Content c WHERE " +
                "r.environment.id = :environmentId AND " +
                "r.contentA.id = :contentAId AND " +
                "r.definition.id = :definitionId AND " +
                "c.id = r.contentB.id AND " +
                "r.status IN (:contentStatuses)";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", relationshipDefinition.getEnvironment().getId());
        parameters.put("contentAId", contentA.getId());
        parameters.put("definitionId", relationshipDefinition.getId());
        parameters.put("contentStatuses", contentStatuses);

        List<Long> relationshipIds = getRelationshipIds(contentA, relationshipDefinition, propertiesHolder);
        if (!relationshipIds.isEmpty()) {
            // An id of -1 means "start at the first relationship in sort order".
            if (relationshipId == -1) {
                relationshipId = relationshipIds.get(0);
            }

            // Trace: ids [10..18], padding 1, id 14 at position 4. maxNeighbours is 2, the window
            // is positions 2 to 6, giving [12,13,14,15,16]; the trims below reduce it to
            // [13,14,15]. An id not in the list gives position -1, so the window is taken from the
            // start of the list.
            int relationshipIdPos = relationshipIds.indexOf(relationshipId);
            int maxNeighbours = padding * 2;
            List<Long> neighbourIds = new ArrayList<Long>();
            // The window spans 2*padding on each side, clamped to the list bounds, so near either
            // end the other side can fill up to 2*padding+1 ids.
            for (int i = (relationshipIdPos - maxNeighbours); i < (relationshipIdPos + maxNeighbours + 1); i++) {
                if ((i >= 0) && (i < relationshipIds.size())) {
                    neighbourIds.add(relationshipIds.get(i));
                }
            }

            // Drops ids from the front while the target has more than padding ids to its left and
            // the list is longer than 2*padding+1. At the list start (id 10, padding 1) the window
            // [10,11,12] keeps both right neighbours.
            relationshipIdPos = neighbourIds.indexOf(relationshipId);
            for (int i = 0; i < relationshipIdPos; i++) {
                if ((i < (relationshipIdPos - padding)) && (neighbourIds.size() > (maxNeighbours + 1))) {
                    // the first of the rest is always the farthest one left
                    neighbourIds.remove(0);
                }
            }

            // The position is recomputed after the front removals, then ids are removed from the
            // end while more than padding remain on the right and the list is still too long.
            relationshipIdPos = neighbourIds.indexOf(relationshipId);
            for (int i = (neighbourIds.size() - 1); i > relationshipIdPos; i--) {
                if ((i > (relationshipIdPos + padding)) && (neighbourIds.size() > (maxNeighbours + 1))) {
                    neighbourIds.remove(i);
                }
            }

            // The window is re-sorted with the same order, so the returned list reads in display
            // order; contentB extensions are loaded before return.
            Query fullQuery = entityManager.createQuery("SELECT r " + hql + " AND r.id IN (:neighbourIds) ORDER BY " + sortBy + " " + sortOrder);

            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                fullQuery.setParameter(param.getKey(), param.getValue());
            }
            fullQuery.setParameter("neighbourIds", neighbourIds);
            List<Relationship> relationships = fullQuery.getResultList();
            return updateWithContentExtension(relationships);
        }

        // An empty id list, meaning no matching siblings, gives an empty result.
        return new ArrayList<Relationship>();
    }

    /**
     * Persists the relationship as given; extensions are not touched here.
     */
    public void save(Relationship relationship) {
        entityManager.persist(relationship);
    }

    /**
     * Returns a list of Relastionships where the user's contents valueTextShort matches the given parameters.
     *
     * @param environment            - the environment
     * @param relationshipDefinition - Such as [ CONTENTMANAGER_ON_BEHALF_OF_USER ]
     * @param definitionName         - Such as [ WIKI ]
     * @param contentValue           - the start of the value to match
     * @param propertiesHolder       - needed in order to filter by content status.
     * @return Such as [ List of Relationships ]
     */
    public List<Relationship> getRelationshipsStartingWithValue(Environment environment, RelationshipDefinition relationshipDefinition, String definitionName, String contentValue, PropertiesHolder propertiesHolder) {
        // The default status list here leaves out STUB, unlike the other readers in this class.
        String status = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "status", "INHERIT,PUBLISH,PUBLISH_ALLOW,PUBLISH_WATCH").trim();
        Set<ContentStatus> contentStatuses = ContentStatus.getContentStates(status);

        // ContentDefinition is joined through contentB's definition, so the definition is matched
        // by name; only r is restricted to the environment.
        String hql = "SELECT r FROM Relationship r, ContentDefinition cd WHERE " +
                "r.environment.id = :environmentId AND " +
                " r.contentB.definition.id = cd.id AND " +
                "cd.name = :definitionName AND " +
                "r.contentB.valueTextShort like :contentValue ";
        if (!contentStatuses.isEmpty()) {
            hql += "AND r.status IN (:contentStatuses) ";
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", environment.getId());
        parameters.put("definitionName", definitionName);
        // Prefix match on contentB's valueTextShort: "wik" becomes "wik%".
        parameters.put("contentValue", contentValue + "%");
        if (!contentStatuses.isEmpty()) {
            parameters.put("contentStatuses", contentStatuses);
        }
        Query query = entityManager.createQuery(hql);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        return query.getResultList();
    }

    /**
     * An empty status set drops the status filter entirely. Results are returned without extension
     * loading.
     */
    public List<Relationship> getRelationshipsByDefinitionName(Environment environment, String definitionName, Set<ContentStatus> contentStatuses) {
        String hql = "SELECT r FROM Relationship r, ContentDefinition cd WHERE " +
                "r.environment.id = :environmentId AND " +
                " r.contentB.definition.id = cd.id AND " +
                "cd.name = :definitionName ";
        if (!contentStatuses.isEmpty()) {
            hql += " AND r.status IN (:contentStatuses) ";
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", environment.getId());
        parameters.put("definitionName", definitionName);
        if (!contentStatuses.isEmpty()) {
            parameters.put("contentStatuses", contentStatuses);
        }
        Query query = entityManager.createQuery(hql);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        return query.getResultList();
    }

    /**
     * Should give a count of #found.
     *
     * @param env    - environment
     * @param filter - conditions and sortings
     * @param pager  - paging, optional
     * @return list of Relationships
     */
    public List getRelationshipsForModeration(Environment env, ContentFilter filter, Pager pager) {
        // Returns a raw List whose elements are Relationship rows, or Object[]{Relationship,
        // Report} pairs when filtered by report.
        String fullSelect = "SELECT r FROM Relationship r";
        String countSelect = "SELECT count(r) FROM Relationship r";
        String query = " WHERE r.environment.uid = :environmentUid ";
        String groupBy = " GROUP BY r ";
        String orderBy = "";
        Map<String, Object> parameters = new HashMap<String, Object>();

        // The report join is added to both the row select and the count select, so the count
        // includes the same join.
        if (filter.isFilteredByReport()) {
            fullSelect = "SELECT r, report FROM Relationship r, Report report ";
            countSelect = "SELECT count(r) FROM Relationship r, Report report ";
        }

        if (filter.isFilteredByReport()) {
            // Reports link by relationship id. Their status filter applies only when the filter
            // lists report statuses.
            query += " AND r.id = report.relationship.id ";
            if (!filter.getReportStatii().isEmpty()) {
                query += " AND report.status in (:reportStatii) ";
                parameters.put("reportStatii", filter.getReportStatii());
            }
        }

        // "any", in any letter case, disables the content definition filter.
        if (!"any".equalsIgnoreCase(filter.getContentDefinitionUid())) {
            query += " AND r.contentB.definition.uid = :cdUid ";
            parameters.put("cdUid", filter.getContentDefinitionUid());
        }

        if (!filter.getContentStatii().isEmpty()) {
            query += " AND r.status in (:statii) ";
            parameters.put("statii", filter.getContentStatii());
        }

        // Nickname and IP are used as LIKE patterns exactly as given; the caller supplies any %
        // wildcards.
        if (!filter.getNickName().isEmpty()) {
            query += " AND r.contentB.createdBy.nickName like :nick ";
            parameters.put("nick", filter.getNickName());
        }

        if (!filter.getIpAddress().isEmpty()) {
            query += " AND r.contentB.remoteAddress like :ip ";
            parameters.put("ip", filter.getIpAddress());
        }

        parameters.put("environmentUid", env.getUid());

        if (filter.isFilteredByReport()) {
            groupBy += ", report";
        }
        // Sort field and order come from the filter and are spliced into the HQL text.
        orderBy += " ORDER BY ";
        orderBy += filter.getSortBy();
        orderBy += " ";
        orderBy += filter.getSortOrder();

        Query fullQuery = entityManager.createQuery(fullSelect + query + groupBy + orderBy);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            fullQuery.setParameter(param.getKey(), param.getValue());
        }

        // The count query reuses only the WHERE part, with no GROUP BY or ORDER BY.
        Query countQuery = entityManager.createQuery(countSelect + query);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            countQuery.setParameter(param.getKey(), param.getValue());
        }

        // The total is read before paging, so the pager can resolve the requested page before its
        // start and page size are applied.
        Long count = (Long) countQuery.getSingleResult();
        List ret;
        if (pager != null) {
            pager.setItems(count.intValue());
            pager.goRequestedPage();
            ret = fullQuery.setMaxResults(pager.getItemsPerPage())
                    .setFirstResult((int) pager.getStart())
                    .getResultList();
            pager.setItemsFound(ret.size());
        } else {
            ret = fullQuery.getResultList();
        }

        // Extensions aren't loaded automatically, so load them here for the content B side.
        Map<String, Set<Content>> extensionMap = new HashMap<String, Set<Content>>();
        // Each row is unwrapped according to its shape, a bare Relationship or a pair, and then
        // grouped by extension class as in the list overload.
        for (Object obj : ret) {
            Relationship relationship;
            if (obj instanceof Relationship) {
                relationship = (Relationship) obj;
            } else {
                relationship = (Relationship) ((Object[]) obj)[0];
            }
            Content contentB = relationship.getContentB();
            relationship.getContentA();
            if (contentB.getDefinition().getContentType().equals(ContentType.EXTENSION)) {
                String extensionClassName = contentB.getDefinition().getExtensionClassName();
                Set<Content> contentList = extensionMap.get(extensionClassName);
                if (contentList == null) {
                    contentList = new HashSet<Content>();
                }
                contentList.add(contentB);
                extensionMap.put(extensionClassName, contentList);
            }
        }
        updateWithContentExtension(extensionMap);
        return ret;
    }

    /**
     * No definition is given, so no status filter applies and the new PropertiesHolder is never
     * read.
     */
    public List<Relationship> getParentRelationships(Environment environment, Content contentB, Set<RelationshipType> relationshipTypes) {
        return getParentRelationships(environment, contentB, null, relationshipTypes, new PropertiesHolder());
    }

    /**
     * Get the parents/identities that are pointing to us.
     *
     * @param environment            ( which environment )
     * @param contentB               ( who are you looking for )
     * @param relationshipTypes      ( think composite/association/unaffiliated )
     * @param relationshipDefinition ( think mannyToMany etc )
     * @param propertiesHolder       ( used for getting content statuses )
     * @return List of Relationships
     */
    public List<Relationship> getParentRelationships(Environment environment, Content contentB, RelationshipDefinition relationshipDefinition,
                                                     Set<RelationshipType> relationshipTypes, PropertiesHolder propertiesHolder) {
        Set<ContentStatus> contentStatuses = null;
        // Parents are relationships whose contentB is the given content, optionally limited to the
        // given relationship types.
        String hql = "SELECT r FROM Relationship r WHERE r.environment.id = :environmentId AND r.contentB.id = :contentBId ";
        if (relationshipTypes != null) {
            hql += "AND r.definition.relationshipType in (:relationshipTypes) ";
        }
        // The definition is used only to look up the status property; it does not add a constraint
        // on r.definition.
        if (relationshipDefinition != null) {
            String status = propertiesHolder.getProperty(relationshipDefinition.getVarName(), "status", "INHERIT,STUB,PUBLISH,PUBLISH_ALLOW,PUBLISH_WATCH").trim();
            contentStatuses = ContentStatus.getContentStates(status);
            if (!contentStatuses.isEmpty()) {
                hql += "AND r.status IN (:contentStatuses) ";
            }
        }
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", environment.getId());
        parameters.put("contentBId", contentB.getId());
        if (relationshipTypes != null) {
            parameters.put("relationshipTypes", relationshipTypes);
        }
        if (contentStatuses != null) {
            parameters.put("contentStatuses", contentStatuses);
        }
        Query query = entityManager.createQuery(hql);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        return query.getResultList();
    }

    /**
     * Returns the first content of the root definition in that definition's environment, or null;
     * with no ORDER BY, the first row is whatever the database returns.
     */
    public Content getRootContent(ContentDefinition rootContentDefinition) {
        String hql = "SELECT co FROM Content co WHERE co.environment.id = :environmentId AND co.definition.id = :definitionId";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", rootContentDefinition.getEnvironment().getId());
        parameters.put("definitionId", rootContentDefinition.getId());
        Query query = entityManager.createQuery(hql);
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            query.setParameter(param.getKey(), param.getValue());
        }
        List<Content> results = query.getResultList();
        if (!results.isEmpty()) {
            return updateWithContentExtension(results.get(0));
        }
        return null;
    }

    /**
     * The content is persisted first, then its extension if it has one.
     */
    public void save(Content content) {
        entityManager.persist(content);
        if (content.getExtension() != null) {
            entityManager.persist(content.getExtension());
        }
    }

    public void save(ContentSource contentSource) {
        entityManager.persist(contentSource);
    }

    /**
     * Looks up by uid across all environments and loads the extension of the first match.
     */
    public Content getContentByUID(String uid) {
        String hql = "SELECT c FROM Content c WHERE c.uid = :uid";
        Query query = entityManager.createQuery(hql);
        query.setParameter("uid", uid);
        List<Content> results = query.getResultList();
        if (!results.isEmpty()) {
            return updateWithContentExtension(results.get(0));
        }

        return null;
    }

    /**
     * Only the contentB side receives its extension; contentA is left as loaded.
     */
    public Relationship updateWithContentExtension(Relationship rel) {
        rel.setContentB(updateWithContentExtension(rel.getContentB()));
        return rel;
    }

    /**
     * Groups extension-type contentB values by extension class name so each class needs one query.
     * Non-extension contents are skipped, and the same list is returned.
     */
    public List<Relationship> updateWithContentExtension(List<Relationship> relationships) {
        Map<String, Set<Content>> extensionMap = new HashMap<String, Set<Content>>();
        for (Relationship relationship : relationships) {
            Content contentB = relationship.getContentB();
            if (contentB.getDefinition().getContentType().equals(ContentType.EXTENSION)) {
                String extensionClassName = contentB.getDefinition().getExtensionClassName();
                Set<Content> contentList = extensionMap.get(extensionClassName);
                if (contentList == null) {
                    contentList = new HashSet<Content>();
                }
                contentList.add(contentB);
                extensionMap.put(extensionClassName, contentList);
            }
        }
        updateWithContentExtension(extensionMap);
        return relationships;
    }

    /**
     * For each class name: load the class, query its rows for the grouped content ids, and attach
     * each row to the content it equals. Contents with no row keep their current extension. A
     * class that cannot be loaded is logged and raises ContentException, which stops the remaining
     * classes.
     */
    public void updateWithContentExtension(Map<String, Set<Content>> extensionMap) {
        if (extensionMap != null && !extensionMap.isEmpty()) {
            for (String extensionClassName : extensionMap.keySet()) {
                Class extensionClass;
                try {
                    extensionClass = Class.forName(extensionClassName);
                } catch (ClassNotFoundException e) {
                    log.error("Unable to load ContentExtension " + extensionClassName);
                    throw new ContentException("Unable to load ContentExtension " + extensionClassName);
                }
                List<Long> contentIds = new ArrayList<Long>();
                Set<Content> contentList = extensionMap.get(extensionClassName);
                for (Content content : contentList) {
                    contentIds.add(content.getId());
                }

                // The HQL names the entity by the class's fully qualified name.
                String hql = "SELECT ce FROM " + extensionClass.getName() + " ce WHERE ce.content.id in (:contentIds)";
                Query query = entityManager.createQuery(hql);
                query.setParameter("contentIds", contentIds);
                List<ContentExtension> results = query.getResultList();
                if (!results.isEmpty()) {
                    for (ContentExtension extension : results) {
                        for (Content content : contentList) {
                            if (extension.getContent().equals(content)) {
                                content.setExtension(extension);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tests the definition with isExtension(), whereas the list overload compares getContentType()
     * with EXTENSION. The same content object is returned.
     */
    public Content updateWithContentExtension(Content content) {
        if (content.getDefinition().isExtension()) {
            Map<String, Set<Content>> extensionMap = new HashMap<String, Set<Content>>();
            Set<Content> contentList = new HashSet<Content>();
            contentList.add(content);
            extensionMap.put(content.getDefinition().getExtensionClassName(), contentList);
            updateWithContentExtension(extensionMap);
        }
        return content;
    }

    /**
     * Builds a holder from the content's definition and the content with an empty prefix. With no
     * relationship definition, the parent lookup applies no status filter.
     */
    public String getPath(Content content) {
        PropertiesHolder propertiesHolder = new PropertiesHolder();
        propertiesHolder.setDefinitionProperties(content.getDefinition(), "");
        propertiesHolder.setContentProperties(content, "");
        return getPath(content, null, propertiesHolder);
    }

    /**
     * Only composite parent relationships count. The first one's resolved path is returned, and
     * the choice is unspecified with several parents; null means no composite parent.
     */
    public String getPath(Content content, RelationshipDefinition relationshipDefinition, PropertiesHolder propertiesHolder) {
        List<Relationship> relationships = getParentRelationships(content.getEnvironment(), content, relationshipDefinition, RelationshipType.getComposites(), propertiesHolder);
        if (!relationships.isEmpty()) {
            // return first relationship
            return relationships.get(0).getResolvedPath();
        }
        return null;
    }

    /**
     * aRelationship chooses contentA or contentB. The holder is filled from the relationship's
     * definition and the relationship, then from the content's definition and the content, and the
     * relationship's definition supplies the status filter for the parent lookup.
     */
    public String getPath(Relationship relationship, boolean aRelationship) {
        PropertiesHolder propertiesHolder = new PropertiesHolder();
        Content content;
        if (aRelationship) {
            content = relationship.getContentA();
        } else {
            content = relationship.getContentB();
        }
        propertiesHolder.setDefinitionProperties(relationship.getDefinition(), "");
        propertiesHolder.setContentProperties(relationship, "");
        propertiesHolder.setDefinitionProperties(content.getDefinition(), "");
        propertiesHolder.setContentProperties(content, "");
        return getPath(content, relationship.getDefinition(), propertiesHolder);
    }

}
