package com.calberel.pop;

import com.calberel.kiwi.Environment;
import com.calberel.utils.domain.PersistentObject;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;
import org.jboss.seam.annotations.Transactional;

/**
 * Records hits on stored objects, such as the GET of a content item, for the ratings.
 */
@Name("hitService")
@Scope(ScopeType.EVENT)
public class HitService {

    private static final Logger log = Logger.getLogger(HitService.class);

    @In(create = true)
    private EntityManager entityManager;

    /**
     * Records one hit (a HIT row with HITS=1) on the saved object, under its real entity class name
     * (a Hibernate proxy is resolved first). Transactional, so the row is stored even on a request
     * that has no transaction of its own; within one, it is stored with it.
     */
    @Transactional
    public void hit(Environment environment, PersistentObject object, HitSource source) {
        String objectClass = Hibernate.getClass(object).getName();
        Hit hit = new Hit(environment, object.getId(), objectClass, source);
        entityManager.persist(hit);
        log.debug("hit " + objectClass + " " + object.getId());
    }
}
