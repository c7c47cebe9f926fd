package com.calberel.content.util;

import com.calberel.content.Content;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

/**
 * Raw Comparator: both arguments must be Content, or the casts throw ClassCastException.
 */
public class ContentValueComparator implements Comparator {
    /**
     * Compares 2 Content's.
     * Compares as per content type, if the content types differ then
     * the compareTo method is called.
     * @param value1 - Content to compare with value2.
     * @param value2 - Content to compare with value1.
     * @return a positive number if value1 is greater than value2, a negative number if value1 is less than value2
     * and 0 if they are equal.
     */
    public int compare(Object value1, Object value2) {

        Content content1 = (Content)value1;
        Content content2 = (Content)value2;

        // if ContentTypes do not match fall back to Content.compareTo.
        if (!content1.getDefinition().getContentType().equals(content2.getDefinition().getContentType())) {
            // For differing types, the first Content is compared with the second one's value, not
            // with the Content itself.
            return content1.compareTo(content2.getValue());
        }

        // if an error is thrown here, check that getValue for the given ContentTypes returns the same type.
        switch (content1.getDefinition().getContentType()) {
            case TEXT_SHORT:
                // String comparison here is case-sensitive. A null value throws
                // NullPointerException.
                return ((String)content1.getValue()).compareTo((String)content2.getValue());
            case TEXT_LONG:
                return ((String)content1.getValue()).compareTo((String)content2.getValue());
            case DATE:
                return ((Date)content1.getValue()).compareTo((Date)content2.getValue());
            case TIME:
                return ((Date)content1.getValue()).compareTo((Date)content2.getValue());
            case NUMBER:
                return ((BigDecimal)content1.getValue()).compareTo((BigDecimal)content2.getValue());
            default:
                return content1.compareTo(content2.getValue());
        }

    }
}
