package com.calberel.pop;

/**
 * Where a hit came from. Stored by ordinal in HIT.SOURCE.
 */
public enum HitSource {

    STANDARD;

    /**
     * Both arrays are indexed by ordinal(), so they must keep the same order and length as the
     * constants.
     */
    private String[] names = {"STANDARD"};

    private String[] labels = {"Standard"};

    public String toString() {
        return getName();
    }

    public String getName() {
        return names[this.ordinal()];
    }

    public String getLabel() {
        return labels[this.ordinal()];
    }
}
