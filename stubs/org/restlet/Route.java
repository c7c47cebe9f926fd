/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A URI template attached to a {@link Router}, with the restlet that handles the paths it matches.
 * The template is a path in which each "{name}" stands for one non-empty path segment.
 */
public class Route {

    private static final Pattern VARIABLE = Pattern.compile("\\{([^}/]+)\\}");

    private final Restlet next;
    private final Pattern regex;
    private final List<String> variables = new ArrayList<String>();
    private final int literalLength;

    Route(String uriPattern, Restlet next) {
        this.next = next;
        String template = Router.normalise(uriPattern);
        StringBuilder regex = new StringBuilder();
        int literals = 0;
        int last = 0;
        Matcher matcher = VARIABLE.matcher(template);
        while (matcher.find()) {
            regex.append(Pattern.quote(template.substring(last, matcher.start()))).append("([^/]+)");
            literals += matcher.start() - last;
            variables.add(matcher.group(1));
            last = matcher.end();
        }
        regex.append(Pattern.quote(template.substring(last)));
        literals += template.length() - last;
        this.regex = Pattern.compile(regex.toString());
        this.literalLength = literals;
    }

    public Restlet getNext() {
        return next;
    }

    /**
     * The number of literal characters in the template; the router prefers the route with most.
     */
    int getLiteralLength() {
        return literalLength;
    }

    /**
     * Whether the whole (normalised) path matches; if so and attributes is not null, the decoded
     * values of the variables are put there.
     */
    boolean matches(String path, Map<String, Object> attributes) {
        Matcher matcher = regex.matcher(path);
        if (!matcher.matches()) {
            return false;
        }
        if (attributes != null) {
            for (int i = 0; i < variables.size(); i++) {
                attributes.put(variables.get(i), decode(matcher.group(i + 1)));
            }
        }
        return true;
    }

    /**
     * Percent-decodes a path segment as UTF-8; "+" stays a plus. A malformed value is kept raw.
     */
    private static String decode(String segment) {
        try {
            return URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            return segment;
        }
    }
}
