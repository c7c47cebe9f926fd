package com.calberel.utils;

import java.text.Normalizer;

/**
 * Normalises display text into names made of letters and digits only, for URI path segments,
 * template variables, property keys and component names.
 */
public class Norm {

    private Norm() {
    }

    /**
     * Splits the text into words at every character that is not an ASCII letter or digit (accents
     * are dropped first, so "Café" keeps its "e") and joins them with no separator.
     * <ul>
     * <li>lowerCase true: the whole result is lower case: "Jo Bloggs" gives "jobloggs" (used for
     * relationship paths). dropFirst is then irrelevant.</li>
     * <li>otherwise the words are joined in camel case, each word's first letter upper-cased and the
     * rest kept: "best friends" gives "BestFriends"; with dropFirst true the first letter of the
     * result is lower-cased as well: "People" gives "people", "Best Friends" gives
     * "bestFriends".</li>
     * </ul>
     * The third flag is not used by any caller and has no effect. Null gives "".
     */
    public static String alnum(String text, boolean lowerCase, boolean unused, boolean dropFirst) {
        if (text == null) {
            return "";
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD);
        StringBuilder ret = new StringBuilder();
        boolean wordStart = true;
        for (int i = 0; i < plain.length(); i++) {
            char c = plain.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                if (lowerCase) {
                    ret.append(Character.toLowerCase(c));
                } else if (wordStart) {
                    ret.append(Character.toUpperCase(c));
                } else {
                    ret.append(c);
                }
                wordStart = false;
            } else if (Character.getType(c) != Character.NON_SPACING_MARK) {
                // Accent marks left by the decomposition do not split a word.
                wordStart = true;
            }
        }
        if (!lowerCase && dropFirst && ret.length() > 0) {
            ret.setCharAt(0, Character.toLowerCase(ret.charAt(0)));
        }
        return ret.toString();
    }
}
