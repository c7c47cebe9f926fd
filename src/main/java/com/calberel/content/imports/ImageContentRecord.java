/*
 * Reads an image row through its own column enum, reusing the inherited values array but neither
 * the parent's length check nor its path logic. The array may hold more than seven values, but
 * only the first seven positions are read. A row is valid when it has a profile name plus at least
 * one other filled column, isBlank is the negation of that, and records sort by profile name.
 */
package com.calberel.content.imports;

import org.apache.commons.lang.StringUtils;

/**
 * Row data supplied by ContentReader represented as an object.
 * NOTE: This class expects 7 value.
 */
public class ImageContentRecord extends ContentRecord implements Comparable {

    public ImageContentRecord(String[] values) {
        // Accepts seven or more values, where the parent demands exactly seven; extra trailing
        // values are kept but not read here.
        if (values == null || !(values.length >= RecordColumn.values().length)) {
            throw new IllegalArgumentException("values is null or does not contain the correct number of values");
        }
        this.values = values;
    }

    // Defines the records columns order for values array
    private enum RecordColumn {
        /**
         * Order fixes array positions: PROFILENAME is index 0, TYPE 2, SOURCEREF 3 and LICENSEE 6.
         */
        PROFILENAME("Profile Name"),
        GENRE("Genre"),
        TYPE("Type"),
        SOURCEREF("Source ref"),
        SOURCEURL("Source URL"),
        SOURCENAME("Source name"),
        LICENSEE("Licensee");
        private String name;

        RecordColumn(String n) {
            name = n;
        }
    }

    public String getProfileName() {
        return values[RecordColumn.PROFILENAME.ordinal()];
    }

    public String getType() {
        return values[RecordColumn.TYPE.ordinal()];
    }

    public String getSourceRef() {
        return values[RecordColumn.SOURCEREF.ordinal()];
    }

    public String getSourceURL() {
        return values[RecordColumn.SOURCEURL.ordinal()];
    }

    public String getSourceName() {
        return values[RecordColumn.SOURCENAME.ordinal()];
    }

    public String getLicensee() {
        return values[RecordColumn.LICENSEE.ordinal()];
    }

    public boolean isHeaderRow() {
        // Genre is not compared, so a header row is recognised from the other six titles alone,
        // matched case-sensitively, e.g. 'Source URL'.
        return RecordColumn.PROFILENAME.name.equals(getProfileName()) &&
                RecordColumn.TYPE.name.equals(getType()) &&
                RecordColumn.SOURCEREF.name.equals(getSourceRef()) &&
                RecordColumn.SOURCEURL.name.equals(getSourceURL()) &&
                RecordColumn.SOURCENAME.name.equals(getSourceName()) &&
                RecordColumn.LICENSEE.name.equals(getLicensee());
    }

    public boolean isValid() {
        if (StringUtils.isBlank(getProfileName())) {
            return false;
        }
        // E.g. a row with profile name 'x' and only Licensee filled is valid, while one with a
        // profile name and all five of these blank is not.
        if (StringUtils.isBlank(getType()) && StringUtils.isBlank(getSourceRef()) && StringUtils.isBlank(getSourceURL()) &&
                StringUtils.isBlank(getSourceName()) && StringUtils.isBlank(getLicensee())) {
            return false;
        }
        return true;
    }

    public boolean isBlank() {
        // Blank here means invalid, so a row with a profile name but no other filled column counts
        // as blank.
        return !isValid();
    }

    public int compareTo(Object contentRecord) {
        // A null profile name on this record throws NullPointerException, and the argument must be
        // an ImageContentRecord.
        return this.getProfileName().compareTo(((ImageContentRecord) contentRecord).getProfileName());
    }

}
