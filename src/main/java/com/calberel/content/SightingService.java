/*
 * Finds relationships of a sighting's definition whose content B has a location inside a square
 * around a given point and whose content A is linked from contentA. It can also exclude the
 * sighting itself and require a parent relationship with a configured status. The HQL gains
 * clauses conditionally, and the same conditions decide which parameters are bound. Results are
 * cached by Hibernate and passed through contentService.updateWithContentExtension before return.
 */
package com.calberel.content;

import com.calberel.content.util.PropertiesHolder;
import com.calberel.kiwi.Environment;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.buffer.BufferParameters;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.ejb.QueryImpl;
import org.hibernate.type.CustomType;
import org.hibernate.type.Type;
import org.hibernatespatial.GeometryUserType;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("sightingService")
@Scope(ScopeType.EVENT)
public class SightingService {

    @In(create = true)
    private EntityManager entityManager;

    @In(create = true)
    protected ContentService contentService;

    /**
     * The search radius below equals 20 times this value: 20 × 0.014457067 = 0.28914134.
     */
    private static final double unitDegreeToMile = 0.014457067;

    public List<Relationship> getNearestSightings(Environment environment, LocationContent locationContent, Content sightingContent, Content contentA, PropertiesHolder propertiesHolder) {

        // search radius in degrees
        double radiusInDegrees = 0.28914134;

        // With CAP_SQUARE, JTS buffers a point into a square whose side is twice the radius,
        // centred on the point, rather than a circle.
        int quadrantSegments = 4;
        int endCapStyle = BufferParameters.CAP_SQUARE;
        Geometry radiusGeo = locationContent.getPoint().buffer(radiusInDegrees, quadrantSegments, endCapStyle);

        // statuses of the sighting content to include, configured per content definition
        String status = propertiesHolder.getProperty(sightingContent.getDefinition().getVarName(), "status", "INHERIT,STUB,PUBLISH,PUBLISH_ALLOW");
        // Whitespace around the configured list is dropped before ContentStatus parses it; if the
        // parsed set is empty, no status filter is added.
        status = status.trim();
        Set<ContentStatus> contentStatuses = ContentStatus.getContentStates(status);

        // relationships of the sighting definition whose content B has a location within the filter
        // and whose content A is related to contentA
        StringBuffer hql = new StringBuffer()
                .append("SELECT r ")
                .append("FROM Relationship r ")
                .append("WHERE r.environment.id = :environmentId ")
                .append("AND r.definition.contentDefinitionA.id = :contentDefinitionAId ")
                .append("AND r.contentB.id in ")
                .append("(SELECT c.id ")
                .append("FROM Content c, LocationContent lc ")
                .append("WHERE r.contentA.id in ")
                .append("(select pr.contentB.id FROM Relationship pr WHERE pr.contentA.id = :contentAId) ")
                .append("AND within(lc.point, :filter) = true ")
                .append("AND lc.content.id = c.id) ");

        // exclude the sighting itself when it already exists
        if (sightingContent.getId() != null) {
            hql.append("AND r.contentA.id != :sightingId ");
        }

        if (!contentStatuses.isEmpty()) {
            // Keeps r only when some relationship has r's content A as its content B and has one
            // of the configured statuses.
            hql.append("AND EXISTS (")
                    .append("SELECT parentR.contentA.id ")
                    .append("FROM Relationship parentR ")
                    .append("WHERE parentR.contentB.id = r.contentA.id AND parentR.status IN (:contentStatuses) )");
        }

        // Results go into the Hibernate query cache region query.sightingService, so a repeated
        // identical query can be answered without the database.
        Query query = entityManager
                .createQuery(hql.toString())
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.sightingService");
        // The JPA query is unwrapped because its setParameter takes no Hibernate Type, and the
        // geometry filter must be bound as a GeometryUserType for within() to compare geometries.
        org.hibernate.Query hibernateQuery = ((QueryImpl) query).getHibernateQuery();
        Type geometryType = new CustomType(GeometryUserType.class, null);

        query.setParameter("environmentId", environment.getId());
        hibernateQuery.setParameter("filter", radiusGeo, geometryType);
        query.setParameter("contentDefinitionAId", sightingContent.getDefinition().getId());
        query.setParameter("contentAId", contentA.getId());

        // These conditional bindings must match the conditional clauses above; Hibernate rejects a
        // named parameter that the query does not contain.
        if (sightingContent.getId() != null) {
            query.setParameter("sightingId", sightingContent.getId());
        }

        if (!contentStatuses.isEmpty()) {
            query.setParameter("contentStatuses", contentStatuses);
        }
        List<Relationship> relationships = query.getResultList();
        return contentService.updateWithContentExtension(relationships);
    }
}
