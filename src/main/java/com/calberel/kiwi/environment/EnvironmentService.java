package com.calberel.kiwi.environment;

import com.calberel.kiwi.Environment;

import java.util.List;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Looks environments up by name or uid, for the importers, the index builder and the asynchronous
 * opinion work.
 */
@Name("environmentService")
@Scope(ScopeType.EVENT)
public class EnvironmentService {

    @In(create = true)
    private EntityManager entityManager;

    /**
     * Exact name match, e.g. "Content Demo Environment". Returns the first match, or null when there
     * is none (or the name is null).
     */
    public Environment getEnvironmentByName(String name) {
        if (name != null) {
            List<Environment> environments = entityManager.createQuery("FROM Environment e WHERE e.name = :name")
                    .setParameter("name", name)
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.environmentService")
                    .getResultList();
            if (!environments.isEmpty()) {
                return environments.get(0);
            }
        }
        return null;
    }

    /**
     * Returns null when no environment has the uid (or the uid is null).
     */
    public Environment getEnvironmentByUid(String uid) {
        if (uid != null) {
            List<Environment> environments = entityManager.createQuery("FROM Environment e WHERE e.uid = :uid")
                    .setParameter("uid", uid)
                    .setHint("org.hibernate.cacheable", true)
                    .setHint("org.hibernate.cacheRegion", "query.environmentService")
                    .getResultList();
            if (!environments.isEmpty()) {
                return environments.get(0);
            }
        }
        return null;
    }

    public void save(Environment environment) {
        entityManager.persist(environment);
    }
}
