/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

/**
 * A request method. Methods are equal when their names are.
 */
public final class Method {

    public static final Method GET = new Method("GET");
    public static final Method POST = new Method("POST");
    public static final Method PUT = new Method("PUT");
    public static final Method DELETE = new Method("DELETE");
    public static final Method HEAD = new Method("HEAD");

    private static final Method[] KNOWN = {GET, POST, PUT, DELETE, HEAD};

    private final String name;

    public Method(String name) {
        this.name = name;
    }

    /**
     * The constant whose name matches ignoring case, else a new method of that name; null for null
     * or "".
     */
    public static Method valueOf(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (Method method : KNOWN) {
            if (method.name.equalsIgnoreCase(name)) {
                return method;
            }
        }
        return new Method(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Method && ((Method) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
