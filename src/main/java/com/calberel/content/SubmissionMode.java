/*
 * Lists four submission modes, each with an upper-case name and a display label. One helper maps
 * labels to modes in a fixed order for choice lists. Another parses a comma-separated string into
 * a set of modes.
 */
package com.calberel.content;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public enum SubmissionMode {

    PROACTIVE, REACTIVE, REVIEW, FIRST;

    /**
     * Both arrays are indexed by ordinal(), so their order must match the constant order; adding a
     * constant without extending them makes getName and getLabel throw
     * ArrayIndexOutOfBoundsException.
     */
    private String[] names = {"PROACTIVE", "REACTIVE", "REVIEW", "FIRST"};
    private String[] labels = {"Proactive", "Reactive", "Review", "First"};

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

    public static Map getSubmissionModeChoices() {
        // LinkedHashMap keeps insertion order, so the choices come out as Proactive, Reactive,
        // Review, First.
        Map<String, SubmissionMode> choices = new LinkedHashMap<String, SubmissionMode>();
        choices.put(PROACTIVE.getLabel(), PROACTIVE);
        choices.put(REACTIVE.getLabel(), REACTIVE);
        choices.put(REVIEW.getLabel(), REVIEW);
        choices.put(FIRST.getLabel(), FIRST);
        return choices;
    }

    public static Set<SubmissionMode> getSubmissionModes(String submissionModes) {
        Set<SubmissionMode> submissionModeSet = new HashSet<SubmissionMode>();
        // Each piece is trimmed and upper-cased, unknown names are skipped and repeats collapse in
        // the set: " review,First ,bogus,REVIEW" gives {REVIEW, FIRST}, and "" gives an empty set.
        // The argument must not be null.
        for (String submissionMode : submissionModes.split(",")) {
            try {
                SubmissionMode mode = SubmissionMode.valueOf(submissionMode.trim().toUpperCase());
                submissionModeSet.add(mode);
            } catch (IllegalArgumentException e) {
                // do nothing for now
            }
        }
        return submissionModeSet;
    }
}
