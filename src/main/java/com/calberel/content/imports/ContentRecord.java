/*
 * Wraps one row of seven string columns and reads each column by position through the private
 * RecordColumn enum, whose ordinals fix the column order. The path column is split into segments
 * by ImportUtils the first time getSegments runs, and setPath refreshes that cached split. Records
 * sort by path, while equality and hash code come from the whole value array.
 */
package com.calberel.content.imports;

import com.calberel.content.imports.utils.ImportUtils;

import java.util.Arrays;
import java.util.Deque;

import org.apache.commons.lang.StringUtils;

/**
 * Row data supplied by ContentReader represented as an object.
 * NOTE: This class expects 7 value.
 */
public class ContentRecord implements Comparable {

    /**
     * Sized from the enum so a subclass using the protected constructor starts with an array of
     * the right length; the public constructor replaces it.
     */
    protected String[] values = new String[RecordColumn.values().length];
    /**
     * Lazy cache of the path split, null until getSegments or setPath fills it.
     */
    private Deque<String> segments = null;

    /**
     * constructor for subclasses
     */
    protected ContentRecord() {
        ;
    }

    public ContentRecord(String[] values) {
        // Exactly seven values are required; the array is kept by reference, so later writes to it
        // show through the getters.
        if (values == null || !(values.length == RecordColumn.values().length)) {
            throw new IllegalArgumentException("values is null or does not contain the correct number of values");
        }
        this.values = values;
    }

    public String getLabel() {
        return values[RecordColumn.LABEL.ordinal()];
    }

    public String getPath() {
        return values[RecordColumn.PATH.ordinal()];
    }

    /**
     * The cached segments are refreshed; a null path has none.
     */
    public void setPath(String path) {
        values[RecordColumn.PATH.ordinal()] = path;
        segments = (path != null) ? ImportUtils.getPathSegments(path) : null;
    }

    public String getValue() {
        return values[RecordColumn.VALUE.ordinal()];
    }

    public void setValue(String value) {
        values[RecordColumn.VALUE.ordinal()] = value;
    }

    public String getRelationshipType() {
        return values[RecordColumn.RELATIONSHIP.ordinal()];
    }

    public String getContentSource() {
        return values[RecordColumn.CONTENTSOURCE.ordinal()];
    }

    public String getCitation() {
        return values[RecordColumn.CITATION.ordinal()];
    }

    public String getDescription() {
        return values[RecordColumn.DESCRIPTION.ordinal()];
    }


    public boolean isHeaderRow() {
        // True only when every column holds its header text exactly and case-sensitively, e.g.
        // 'CONTENT SOURCE' with its space.
        return RecordColumn.LABEL.name.equals(getLabel()) &&
                RecordColumn.PATH.name.equals(getPath()) &&
                RecordColumn.VALUE.name.equals(getValue()) &&
                RecordColumn.RELATIONSHIP.name.equals(getRelationshipType()) &&
                RecordColumn.CONTENTSOURCE.name.equals(getContentSource()) &&
                RecordColumn.CITATION.name.equals(getCitation()) &&
                RecordColumn.DESCRIPTION.name.equals(getDescription());
    }

    public boolean isValid() {
        // A null path would make getSegments return null, but the blank-path test short-circuits
        // first, so the segment check only runs on a non-blank path.
        return !(StringUtils.isBlank(getPath()) || StringUtils.isBlank(getValue()) || getSegments().isEmpty());
    }

    public boolean isBlank() {
        // Unlike isValid, this ignores segments: a record with a path and a value is not blank
        // even if its path yields no segments.
        return (StringUtils.isBlank(getPath()) || StringUtils.isBlank(getValue()));
    }

    public Deque<String> getSegments() {
        // Segments are computed once and then reused; a null path leaves the cache null and
        // returns null.
        if (this.segments == null && this.getPath() != null) {
            this.segments = ImportUtils.getPathSegments(this.getPath());
        }
        return this.segments;
    }

    public int compareTo(Object contentRecord) {
        // Lexicographic by path, so 'a.b' sorts before 'a.c'; a null path on either side throws
        // NullPointerException.
        return this.getPath().compareTo(((ContentRecord) contentRecord).getPath());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContentRecord record = (ContentRecord) o;
        // Equal when all seven values match position by position, nulls included; the segment
        // cache plays no part.
        return Arrays.equals(values, record.values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return "Record: " + Arrays.toString(values);
    }

    // Defines the records columns order for values array
    private enum RecordColumn {
        /**
         * Declaration order is the column order: LABEL reads index 0, PATH index 1 and DESCRIPTION
         * index 6, so reordering constants changes which column each getter reads.
         */
        LABEL("LABEL"), PATH("PATH"), 
        VALUE("VALUE"), 
        RELATIONSHIP("RELATIONSHIP"), CONTENTSOURCE("CONTENT SOURCE"), 
        CITATION("CITATION"), 
		DESCRIPTION("DESCRIPTION");
        /**
         * Header text matched by isHeaderRow; only CONTENT SOURCE differs from its constant name.
         */
        private  String name;
        RecordColumn(String n) {
        	name = n;
        }
    }

}
