/*
 * Persists Report entities through the entity manager Seam injects, with one service instance per
 * event scope.
 */
package com.calberel.content;

import javax.persistence.EntityManager;

import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

@Name("reportService")
@Scope(ScopeType.EVENT)
public class ReportService {

    @In(create = true)
    private EntityManager entityManager;

    public void save(Report report) {
        entityManager.persist(report);
    }
}
