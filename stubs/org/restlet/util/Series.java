/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.restlet.data.Parameter;

/**
 * An ordered list of named values in which a name may occur more than once. Lookups by name are
 * case-sensitive, except {@link #getValues(String)}.
 */
public class Series<E extends Parameter> extends ArrayList<E> {

    public Series() {
    }

    /**
     * The entry that {@link #add(String, String)} adds; a list of a subtype overrides this.
     */
    @SuppressWarnings("unchecked")
    protected E createEntry(String name, String value) {
        return (E) new Parameter(name, value);
    }

    public boolean add(String name, String value) {
        return add(createEntry(name, value));
    }

    /**
     * The first entry of that name, or null.
     */
    public E getFirst(String name) {
        for (E entry : this) {
            if (entry.getName() != null && entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * The value of the first entry of that name, or null when there is none.
     */
    public String getFirstValue(String name) {
        E entry = getFirst(name);
        return entry == null ? null : entry.getValue();
    }

    /**
     * The value of the first entry of that name; the default only when no entry has that name, so
     * an explicit empty (or null) value is returned as it is.
     */
    public String getFirstValue(String name, String defaultValue) {
        E entry = getFirst(name);
        return entry == null ? defaultValue : entry.getValue();
    }

    /**
     * The names, in order of first occurrence.
     */
    public Set<String> getNames() {
        Set<String> names = new LinkedHashSet<String>();
        for (E entry : this) {
            names.add(entry.getName());
        }
        return names;
    }

    /**
     * All values of that name (ignoring case) joined with ",", or null when there are none.
     */
    public String getValues(String name) {
        StringBuilder values = null;
        for (E entry : this) {
            if (entry.getName() != null && entry.getName().equalsIgnoreCase(name)) {
                if (values == null) {
                    values = new StringBuilder();
                } else {
                    values.append(',');
                }
                values.append(entry.getValue());
            }
        }
        return values == null ? null : values.toString();
    }

    /**
     * The first value of each name, in order of first occurrence.
     */
    public Map<String, String> getValuesMap() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (E entry : this) {
            if (!values.containsKey(entry.getName())) {
                values.put(entry.getName(), entry.getValue());
            }
        }
        return values;
    }
}
