package com.calberel.content;

/**
 * How RatingService computes a relationship's rating. Stored by ordinal in
 * RELATIONSHIP_DEFINITION.RATING_TYPE_A/B, and the native SQL selects ordinal 1 for the hits-based
 * formulas and ordinal 2 for the age/opinion-count formulas, so the order must not change. NONE is
 * never rated.
 */
public enum RatingType {

    NONE, OPINIONS_AND_HITS, OPINIONS_AND_AGE;

    /**
     * Both arrays are indexed by ordinal() and must keep the order and length of the constants.
     */
    private String[] names = {"NONE", "OPINIONS_AND_HITS", "OPINIONS_AND_AGE"};

    private String[] labels = {"None", "Opinions and hits", "Opinions and age"};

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
}
