package com.calberel.kiwi;

public enum UserType {

    GUEST, ANONYMOUS, STANDARD;

    /**
     * Both arrays are indexed by ordinal(), so they must keep the same order and length as the
     * constants.
     */
    private String[] names = {"GUEST", "ANONYMOUS", "STANDARD"};

    private String[] labels = {"Guest", "Anonymous", "Standard"};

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
