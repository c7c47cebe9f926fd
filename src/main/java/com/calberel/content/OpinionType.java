package com.calberel.content;

/**
 * How opinions on a relationship side are given. Stored by ordinal in
 * RELATIONSHIP_DEFINITION.OPINION_TYPE_A/B, and RatingService's native SQL tests for YES_NO as
 * ordinal 2, so the order of the constants must not change.
 */
public enum OpinionType {

    NONE, FIXED, YES_NO, SELECTION, OUT_OF_FIVE, OUT_OF_TEN, OUT_OF_FIVE_STARS, OUT_OF_TEN_STARS;

    /**
     * Both arrays are indexed by ordinal() and must keep the order and length of the constants.
     */
    private String[] names = {"NONE", "FIXED", "YES_NO", "SELECTION", "OUT_OF_FIVE", "OUT_OF_TEN", "OUT_OF_FIVE_STARS", "OUT_OF_TEN_STARS"};

    private String[] labels = {"None", "Fixed", "Yes/No", "Selection", "Out of five", "Out of ten", "Out of five (stars)", "Out of ten (stars)"};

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
