/*
 * Stand-in for Hibernate Spatial 1 (not served by any registry), written from this project's
 * callers: persistence.xml names it as the dialect and SightingService's HQL calls within().
 */
package org.hibernatespatial.mysql;

import org.hibernate.Hibernate;
import org.hibernate.dialect.MySQL5InnoDBDialect;
import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernatespatial.GeometryUserType;

/**
 * MySQL InnoDB dialect with the GEOMETRY column type and the spatial predicate within(a, b).
 */
public class MySQLSpatialDialect extends MySQL5InnoDBDialect {

    public MySQLSpatialDialect() {
        super();
        registerColumnType(GeometryUserType.GEOMETRY, "GEOMETRY");
        registerFunction("within", new StandardSQLFunction("within", Hibernate.BOOLEAN));
    }
}
