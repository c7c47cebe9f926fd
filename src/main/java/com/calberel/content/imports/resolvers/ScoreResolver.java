/*
 * Converts a letter grade into a numeric opinion score string: A gives 4, falling to 1 for D, and
 * Z gives 0.
 */
package com.calberel.content.imports.resolvers;

import java.util.HashMap;
import java.util.Map;

public class ScoreResolver implements Resolver {

    private static Map<String, String> scoreMap = new HashMap<String, String>();

    static {
        scoreMap.put("A", "4");
        scoreMap.put("B", "3");
        scoreMap.put("C", "2");
        scoreMap.put("D", "1");
        scoreMap.put("Z", "0");
    }

    public ResolverType getType() {
        return ResolverType.PROPERTY;
    }

    public String getName() {
        return "opinionScore";
    }

    public String resolve(String score) {
        // The lookup is case sensitive, so a, a blank string or any other letter returns null.
        return scoreMap.get(score);
    }
}
