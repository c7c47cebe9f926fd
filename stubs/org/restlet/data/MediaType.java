/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A media type such as "text/html". It keeps the full string it was made from, parameters such as
 * "boundary" or "charset" included, while its name is the type without parameters. Media types are
 * equal when their names are, ignoring case.
 */
public class MediaType {

    private static final Map<String, MediaType> registered = new ConcurrentHashMap<String, MediaType>();

    public static final MediaType ALL = register("*/*");
    public static final MediaType TEXT_HTML = register("text/html");
    public static final MediaType TEXT_PLAIN = register("text/plain");
    public static final MediaType APPLICATION_JSON = register("application/json");
    public static final MediaType APPLICATION_XML = register("application/xml");
    public static final MediaType APPLICATION_WWW_FORM = register("application/x-www-form-urlencoded");
    public static final MediaType MULTIPART_FORM_DATA = register("multipart/form-data");
    public static final MediaType IMAGE_GIF = register("image/gif");
    public static final MediaType IMAGE_JPEG = register("image/jpeg");
    public static final MediaType IMAGE_PNG = register("image/png");

    private final String fullType;
    private final String name;

    /**
     * @param name the type, possibly followed by parameters ("multipart/form-data; boundary=x")
     */
    public MediaType(String name) {
        this.fullType = name.trim();
        int semicolon = fullType.indexOf(';');
        this.name = semicolon < 0 ? fullType : fullType.substring(0, semicolon).trim();
    }

    /**
     * The description is not kept.
     */
    public MediaType(String name, String description) {
        this(name);
    }

    private static MediaType register(String name) {
        MediaType type = new MediaType(name);
        registered.put(name, type);
        return type;
    }

    /**
     * The media type of that string: null for null or ""; the registered constant when the string
     * is just its name (any case); otherwise a new media type that keeps the parameters.
     */
    public static MediaType valueOf(String type) {
        if (type == null || type.trim().isEmpty()) {
            return null;
        }
        MediaType known = type.indexOf(';') < 0 ? registered.get(type.trim().toLowerCase(Locale.ROOT)) : null;
        return known != null ? known : new MediaType(type);
    }

    /**
     * The type without parameters, e.g. "multipart/form-data".
     */
    public String getName() {
        return name;
    }

    /**
     * The value of a parameter of the full type string (name ignoring case, quotes removed), or
     * null when there is none.
     */
    public String getParameter(String parameterName) {
        String[] parts = fullType.split(";");
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].indexOf('=');
            if (equals > 0 && parts[i].substring(0, equals).trim().equalsIgnoreCase(parameterName)) {
                String value = parts[i].substring(equals + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    public String getMainType() {
        int slash = name.indexOf('/');
        return slash < 0 ? name : name.substring(0, slash);
    }

    public String getSubType() {
        int slash = name.indexOf('/');
        return slash < 0 ? "*" : name.substring(slash + 1);
    }

    /**
     * Whether this type covers the other one: "*&#47;*" covers every type, "text/*" every text type,
     * any other only itself.
     */
    public boolean includes(MediaType other) {
        if (other == null) {
            return false;
        }
        if (name.equals("*/*") || equals(other)) {
            return true;
        }
        return getSubType().equals("*") && getMainType().equalsIgnoreCase(other.getMainType());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MediaType && ((MediaType) other).name.equalsIgnoreCase(name);
    }

    @Override
    public int hashCode() {
        return name.toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * The full type string, parameters included.
     */
    @Override
    public String toString() {
        return fullType;
    }
}
