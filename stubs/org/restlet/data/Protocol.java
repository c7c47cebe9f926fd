/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

/**
 * A protocol a {@link org.restlet.Server} speaks.
 */
public final class Protocol {

    public static final Protocol HTTP = new Protocol("HTTP");
    public static final Protocol AJP = new Protocol("AJP");

    private final String name;

    private Protocol(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
