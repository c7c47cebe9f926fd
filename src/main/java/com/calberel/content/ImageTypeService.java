/*
 * Lists and looks up image types for an environment and saves or removes them. The listing is
 * sorted by name and runs in two modes. With a Pager, a count query sets the total, the pager
 * moves to the requested page, and only that window is fetched. With a null pager, every type is
 * returned. Uid lookups normalise the uid and return null unless exactly one type matches.
 */
package com.calberel.content;

import com.calberel.kiwi.Environment;
import com.calberel.utils.Pager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("imageTypeService")
@Scope(ScopeType.EVENT)
public class ImageTypeService {

    @In(create = true)
    private EntityManager entityManager;

    /**
     * Passing a null pager selects the unpaged mode, so this returns all the environment's types
     * sorted by name.
     */
    public List<ImageType> getImageTypes(Environment environment) {
        return getImageTypes(environment, null);
    }

    public List<ImageType> getImageTypes(Environment environment, Pager pager) {
        String fullSelect = "SELECT it ";
        String countSelect = "SELECT count(it) ";
        String query = "FROM ImageType it WHERE it.environment.id = :environmentId ";
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("environmentId", environment.getId());
        Query q = entityManager.createQuery(fullSelect + query + " ORDER BY it.name")
                .setHint("org.hibernate.cacheable", true)
                .setHint("org.hibernate.cacheRegion", "query.imageTypeService");
        for (Map.Entry<String, Object> param : parameters.entrySet()) {
            q.setParameter(param.getKey(), param.getValue());
        }
        if (pager != null) {
            // The count shares the FROM/WHERE text with the main query, minus the ORDER BY, and is
            // bound from the same parameter map, so the two always agree on the filter.
            Query countQuery = entityManager.createQuery(countSelect + query)
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.imageTypeService");
            for (Map.Entry<String, Object> param : parameters.entrySet()) {
                countQuery.setParameter(param.getKey(), param.getValue());
            }
            Long count = (Long) countQuery.getSingleResult();
            pager.setItems(count.intValue());
            // The pager must have the total before this call; the start and page size below are
            // read only afterwards.
            pager.goRequestedPage();
        }
        if (pager != null) {
            // For example, with 10 items per page and a start of 20, the query returns rows 21 to
            // 30 of the sorted list.
            q.setMaxResults(pager.getItemsPerPage());
            q.setFirstResult((int) pager.getStart());
        }
        List<ImageType> imageTypeList = q.getResultList();
        if (pager != null) {
            // Records the rows actually returned, which on the last page can be fewer than the
            // page size.
            pager.setItemsFound(imageTypeList.size());
        }
        return imageTypeList;
    }

    public ImageType getImageTypeByUid(Environment environment, String uid) {
        if (uid != null) {
            // The uid is upper-cased and trimmed, so " ab " finds "AB"; a null uid returns null
            // without querying.
            List<ImageType> imageTypeList = entityManager.createQuery("FROM ImageType it WHERE it.uid = :uid AND it.environment.id = :environmentId")
                    .setParameter("uid", uid.toUpperCase().trim())
                    .setParameter("environmentId", environment.getId())
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.imageTypeService")
                    .getResultList();
            // Both no match and duplicate matches give null.
            if (imageTypeList.size() == 1) {
                return imageTypeList.get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void save(ImageType it) {
        entityManager.persist(it);
    }

    /**
     * The instance must be managed by this entity manager; a detached one raises
     * IllegalArgumentException instead of being deleted.
     */
    public void remove(ImageType it) {
        entityManager.remove(it);
    }
}
