/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What restlets and resources of one application share: named attributes.
 */
public class Context {

    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

    public Context() {
    }

    /**
     * The shared attributes, a modifiable map.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
