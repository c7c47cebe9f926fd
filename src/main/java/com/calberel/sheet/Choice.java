package com.calberel.sheet;

/**
 * One entry of a choice list: the key that is stored and the value that is shown.
 */
public class Choice {

    private String key;

    private String value;

    public Choice(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
