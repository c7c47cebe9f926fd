/*
 * Orders content index entries by one string value: a named child's value for ordinary keys, or
 * the entry's own value for the "value" key. The comparison ignores case, and DESC flips the sign
 * of the result.
 */
package com.calberel.content.index;

import com.calberel.utils.SortOrder;

import java.util.Comparator;

public class ContentIndexValueStringComparator implements Comparator<ContentIndexEntry> {

    String key = "";
    SortOrder sortOrder = SortOrder.ASC;

    public ContentIndexValueStringComparator(String key, SortOrder sortOrder) {
        // A null key or order keeps the field's default of "" or ASC.
        if (key != null) this.key = key;
        if (sortOrder != null) this.sortOrder = sortOrder;
    }

    /**
     * Some pairs compare as equal (0): those with a missing value, values that are not both
     * Strings, or a special-name key other than "value". String values compare ignoring case.
     */
    public int compare(ContentIndexEntry entry1, ContentIndexEntry entry2) {
        int result = 0;
        Object o1 = null;
        Object o2 = null;
        // Keys outside the special names are looked up as child entries, and both children must
        // exist for any value to be read.
        if (!ContentIndex.SPECIAL_NAMES.contains(this.key)) {
            ContentIndexEntry v1 = entry1.getChild(this.key);
            ContentIndexEntry v2 = entry2.getChild(this.key);
            if (v1 != null && v2 != null) {
                o1 = v1.getValue();
                o2 = v2.getValue();
            }

        } else if (key.equals("value")) {
            o1 = entry1.getValue();
            o2 = entry2.getValue();
        }
        if (o1 != null && o2 != null) {
            if (o1 instanceof String && o2 instanceof String) {
                String s1 = (String) o1;
                String s2 = (String) o2;
                result = s1.compareToIgnoreCase(s2);
            }
        }
        // For example, "apple" against "Banana" gives a negative result in ascending order and a
        // positive one in descending order.
        if (sortOrder.equals(SortOrder.DESC)) result *= -1;
        return result;
    }
}
