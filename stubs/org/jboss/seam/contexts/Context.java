/*
 * Stand-in for JBoss Seam 2 (not served by any registry), written from this project's callers.
 */
package org.jboss.seam.contexts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named variables of one context: an event, or the application. Setting null removes the variable.
 */
public class Context {

    private final Map<String, Object> variables = new ConcurrentHashMap<String, Object>();

    public Object get(String name) {
        return variables.get(name);
    }

    public void set(String name, Object value) {
        if (value == null) {
            variables.remove(name);
        } else {
            variables.put(name, value);
        }
    }
}
