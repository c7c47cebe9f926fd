/*
 * Stand-in for Hibernate Spatial 1 (not served by any registry), written from this project's
 * callers: LocationContent maps its point with it, SightingService binds a filter geometry with it.
 */
package org.hibernatespatial;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;

/**
 * Maps a JTS geometry to the MySQL/MariaDB internal geometry value: a 4-byte little-endian SRID
 * followed by the WKB of the geometry. The stored bytes are read back into the geometry type they
 * hold, so a Point comes back as a Point.
 */
public class GeometryUserType implements UserType, ParameterizedType {

    /**
     * The type code the spatial dialect maps to the GEOMETRY column type.
     */
    public static final int GEOMETRY = Types.OTHER;

    public int[] sqlTypes() {
        return new int[] {GEOMETRY};
    }

    public Class returnedClass() {
        return Geometry.class;
    }

    /**
     * The dialect parameter names the database, which is always MySQL here; null is allowed.
     */
    public void setParameterValues(Properties parameters) {
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws HibernateException, SQLException {
        byte[] bytes = rs.getBytes(names[0]);
        if (bytes == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int srid = buffer.getInt();
        try {
            Geometry geometry = new WKBReader().read(Arrays.copyOfRange(bytes, 4, bytes.length));
            geometry.setSRID(srid);
            return geometry;
        } catch (ParseException e) {
            throw new HibernateException("Cannot read the geometry in " + names[0], e);
        }
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws HibernateException, SQLException {
        if (value == null) {
            st.setNull(index, Types.BINARY);
            return;
        }
        Geometry geometry = (Geometry) value;
        byte[] wkb = new WKBWriter(2, com.vividsolutions.jts.io.ByteOrderValues.LITTLE_ENDIAN).write(geometry);
        ByteBuffer buffer = ByteBuffer.allocate(4 + wkb.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(geometry.getSRID());
        buffer.put(wkb);
        st.setBytes(index, buffer.array());
    }

    public boolean equals(Object x, Object y) throws HibernateException {
        if (x == y) {
            return true;
        }
        if (x == null || y == null) {
            return false;
        }
        return ((Geometry) x).equalsExact((Geometry) y);
    }

    public int hashCode(Object x) throws HibernateException {
        return x.hashCode();
    }

    public Object deepCopy(Object value) throws HibernateException {
        return value == null ? null : ((Geometry) value).clone();
    }

    public boolean isMutable() {
        return true;
    }

    public Serializable disassemble(Object value) throws HibernateException {
        return (Serializable) deepCopy(value);
    }

    public Object assemble(Serializable cached, Object owner) throws HibernateException {
        return deepCopy(cached);
    }

    public Object replace(Object original, Object target, Object owner) throws HibernateException {
        return deepCopy(original);
    }
}
