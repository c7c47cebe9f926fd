/*
 * Enumerates the relationship types, each with a stored name and a display label. It also offers
 * fixed groupings of the types as sets and as a label-to-type choice map.
 */
package com.calberel.content;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public enum RelationshipType {

    MULTIPLE,
    SINGLE,
    SINGLE_WITH_HISTORY,
    ASSOCIATION;

    /**
     * Indexed by ordinal, so entries must follow the constants' declaration order. Each constant
     * holds its own copy of these instance arrays.
     */
    private String[] names = new String[]{
            "MULTIPLE",
            "SINGLE",
            "SINGLE_WITH_HISTORY",
            "ASSOCIATION"
    };

    private String[] labels = new String[]{
            "Multiple",
            "Single",
            "Single with history",
            "Association"
    };

    /**
     * Returns the upper-case name rather than the label.
     */
    @Override
    public String toString() {
        return getName();
    }

    public String getName() {
        return names[ordinal()];
    }

    public String getLabel() {
        return labels[ordinal()];
    }

    /**
     * LinkedHashMap keeps insertion order, so choices list in declaration order, keyed by label;
     * for example, Single with history maps to SINGLE.
     */
    public static Map getRelationshipTypeChoices() {
        Map<String, RelationshipType> choices = new LinkedHashMap<String, RelationshipType>();
        choices.put(MULTIPLE.getLabel(), MULTIPLE);
        choices.put(SINGLE.getLabel(), SINGLE);
        choices.put(SINGLE_WITH_HISTORY.getLabel(), SINGLE_WITH_HISTORY);
        choices.put(ASSOCIATION.getLabel(), ASSOCIATION);
        return choices;
    }

    /**
     * Every type except ASSOCIATION. Each call builds a fresh set, so callers may change it.
     */
    public static Set<RelationshipType> getComposites() {
        Set<RelationshipType> relationshipTypes = new HashSet<RelationshipType>();
        relationshipTypes.add(MULTIPLE);
        relationshipTypes.add(SINGLE);
        relationshipTypes.add(SINGLE_WITH_HISTORY);
        return relationshipTypes;
    }

    /**
     * Only SINGLE and SINGLE_WITH_HISTORY, a subset of the composites.
     */
    public static Set<RelationshipType> getSingles() {
        Set<RelationshipType> relationshipTypes = new HashSet<RelationshipType>();
        relationshipTypes.add(SINGLE);
        relationshipTypes.add(SINGLE_WITH_HISTORY);
        return relationshipTypes;
    }

    public static Set<RelationshipType> getAll() {
        Set<RelationshipType> relationshipTypes = new HashSet<RelationshipType>();
        relationshipTypes.add(MULTIPLE);
        relationshipTypes.add(SINGLE);
        relationshipTypes.add(SINGLE_WITH_HISTORY);
        relationshipTypes.add(ASSOCIATION);
        return relationshipTypes;
    }
}
