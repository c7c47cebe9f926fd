package com.calberel.content;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Kind of value a content definition holds. Stored by ordinal (CONTENT_DEFINITION.CONTENT_TYPE and
 * LOOKUP_KEY_TYPE), so new constants go at the end.
 */
public enum ContentType {

    UNSPECIFIED, TEXT_SHORT, TEXT_LONG, DATE, NUMBER, TIME, EXTENSION, LOOKUP;

    /**
     * Both arrays are indexed by ordinal() and must keep the order and length of the constants.
     */
    private String[] names = {"UNSPECIFIED", "TEXT_SHORT", "TEXT_LONG", "DATE", "NUMBER", "TIME", "EXTENSION", "LOOKUP"};

    private String[] labels = {"Unspecified", "Text (short)", "Text (long)", "Date", "Number", "Time", "Extension", "Lookup"};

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
        Map<String, ContentType> choices = new LinkedHashMap<String, ContentType>();
        for (ContentType contentType : values()) {
            choices.put(contentType.getLabel(), contentType);
        }
        return choices;
    }

    /**
     * The Java class a value of this type resolves to, matching
     * ContentDefinition.resolveValueToObj: DATE and TIME give Date, NUMBER gives BigDecimal, and
     * every other type gives String. Used as the key class of lookup choices.
     */
    public Class resolveValueToClass() {
        switch (this) {
            case DATE:
            case TIME:
                return Date.class;
            case NUMBER:
                return BigDecimal.class;
            default:
                return String.class;
        }
    }
}
