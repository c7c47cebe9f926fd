/*
 * Maps a free-text relationship label to the path segment used for relationships. Labels are
 * lowercased with whitespace removed before lookup. Every table entry holds DEFAULT, and so does
 * the result for any label not in the table, so each non-null input resolves to connections.
 */
package com.calberel.content.imports.resolvers;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RelationshipResolver implements Resolver {

    public static String DEFAULT = "connections";

    /**
     * Keys are already lowercase with no spaces, matching the normalised lookup; hyphens are kept,
     * so ex-wife is found in the table while exwife falls through to the default.
     */
    private static Map<String, String> relationshipMap = new HashMap<String, String>();

    static {
        relationshipMap.put("acquaintance", DEFAULT);
        relationshipMap.put("bestfriend", DEFAULT);
        relationshipMap.put("boyfriend", DEFAULT);
        relationshipMap.put("brother", DEFAULT);
        relationshipMap.put("businesspartner", DEFAULT);
        relationshipMap.put("civilpartner", DEFAULT);
        relationshipMap.put("closefriend", DEFAULT);
        relationshipMap.put("colleague", DEFAULT);
        relationshipMap.put("cousin", DEFAULT);
        relationshipMap.put("daughter", DEFAULT);
        relationshipMap.put("ex-husband", DEFAULT);
        relationshipMap.put("ex-wife", DEFAULT);
        relationshipMap.put("extendedfamily", DEFAULT);
        relationshipMap.put("father", DEFAULT);
        relationshipMap.put("friend", DEFAULT);
        relationshipMap.put("girlfriend", DEFAULT);
        relationshipMap.put("godfather", DEFAULT);
        relationshipMap.put("godmother", DEFAULT);
        relationshipMap.put("grandfather", DEFAULT);
        relationshipMap.put("grandmother", DEFAULT);
        relationshipMap.put("husband", DEFAULT);
        relationshipMap.put("lover", DEFAULT);
        relationshipMap.put("mother", DEFAULT);
        relationshipMap.put("partner", DEFAULT);
        relationshipMap.put("sister", DEFAULT);
        relationshipMap.put("son", DEFAULT);
        relationshipMap.put("wife", DEFAULT);
    }

    public ResolverType getType() {
        return ResolverType.PATH;
    }

    public String getName() {
        return "{relationship}";
    }

    public String resolve(String relationship) {
        // Null is the only input that does not resolve to a path segment.
        if (relationship == null) {
            return null;
        }
        // "Best Friend" becomes bestfriend, which is found in the table and resolves to
        // connections.
        String res =  relationshipMap.get(StringUtils.deleteWhitespace(relationship).toLowerCase());
        return res == null ? DEFAULT : res;
    }
}
