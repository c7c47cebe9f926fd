package com.calberel.content;

/**
 * Moderation state of a report. Stored by ordinal in REPORT.REPORT_STATUS, so new constants go at
 * the end. TRASH is the soft delete.
 */
public enum ReportStatus {

    NEW, REFER, ACCEPTED, REJECTED, TRASH;

    /**
     * Both arrays are indexed by ordinal() and must keep the order and length of the constants.
     */
    private String[] names = {"NEW", "REFER", "ACCEPTED", "REJECTED", "TRASH"};

    private String[] labels = {"New", "Refer", "Accepted", "Rejected", "Trash"};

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
