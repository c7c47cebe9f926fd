package com.calberel.content;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a filter word is used for. Stored by ordinal in WORD.WORD_TYPE, so new constants go at the
 * end.
 */
public enum WordType {

    PROFANITY_BLOCK, PROFANITY_REPLACE, WATCHWORD, IP_ADDRESS_BLOCK, IP_ADDRESS_WATCH, SPAM, USER_BLOCK, USER_WATCH;

    /**
     * Both arrays are indexed by ordinal() and must keep the order and length of the constants.
     */
    private String[] names = {"PROFANITY_BLOCK", "PROFANITY_REPLACE", "WATCHWORD", "IP_ADDRESS_BLOCK", "IP_ADDRESS_WATCH", "SPAM", "USER_BLOCK", "USER_WATCH"};

    private String[] labels = {"Profanity (block)", "Profanity (replace)", "Watchword", "IP address (block)", "IP address (watch)", "Spam", "User (block)", "User (watch)"};

    /**
     * Returns the name, so a WordType put into a JSONObject shows as its constant name.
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
     * Every constant, keyed by display label in declaration order.
     */
    public static Map getChoices() {
        Map<String, WordType> choices = new LinkedHashMap<String, WordType>();
        for (WordType wordType : values()) {
            choices.put(wordType.getLabel(), wordType);
        }
        return choices;
    }
}
