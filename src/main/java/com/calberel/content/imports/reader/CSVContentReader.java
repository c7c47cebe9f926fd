/*
 * Loads a whole CSV input into memory as content records and serves them sorted. setReader parses
 * every row at once, builds each record through the getNewContentRecord hook, keeps the non-blank
 * ones and closes the parser before returning. addRecord appends to the same list. iterator()
 * sorts the list in place and wraps a fresh iterator kept in a shared field, so remove() deletes
 * from the list itself.
 */
package com.calberel.content.imports.reader;

import com.csvreader.CsvReader;
import com.calberel.content.imports.ContentRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class CSVContentReader implements ContentReader {


    private CsvReader csvReader = null;
    List<ContentRecord> contentRecords = new ArrayList<ContentRecord>();
    /**
     * Replaced on every iterator() call, and any wrapper returned earlier delegates to whatever
     * iterator is stored here, so a second call also redirects the first wrapper.
     */
    private Iterator<ContentRecord> iterator = contentRecords.iterator();

    private static final Logger log = Logger.getLogger(CSVContentReader.class);

    public CSVContentReader(BufferedReader bufReader) throws IOException {
        super();        
        // Rejects null up front instead of handing it to the CSV parser in setReader.
        if (bufReader == null) {
            throw new IllegalArgumentException("bufReader cannot be null");
        }
        setReader(bufReader);
    }

    public void setReader(BufferedReader bufReader) throws IOException {
        // Drops rows from an earlier input, including ones added through addRecord, so the list
        // holds only the new input.
        contentRecords.clear();
        if (csvReader != null) {
            csvReader.close();
        }
        csvReader = new CsvReader(bufReader);
        // Blank lines are skipped, and values are comma separated, double-quote qualified and
        // trimmed, so the row  "Smith, J" , 42  yields the two values Smith, J and 42.
        csvReader.setSkipEmptyRecords(true);
        csvReader.setTextQualifier('"');
        csvReader.setDelimiter(',');
        csvReader.setTrimWhitespace(true);
        csvReader.setUseTextQualifier(true);
        try {
            while (csvReader.readRecord()) {
                try {
                    ContentRecord record = getNewContentRecord(csvReader.getValues());
                    log.debug("Adding line: " + record);
                    if (!record.isBlank()) {
                        contentRecords.add(record);
                    } else {
                        log.debug("Skipping line: " + record);
                    }
                } catch (IllegalArgumentException e) {
                    log.debug("Skipping line - incorrect column count");
                }
            }
        } finally {
            csvReader.close();
            csvReader = null;
        }
    }

    /**
     * Subclasses override this to build a different record type from one row's values.
     */
    protected ContentRecord getNewContentRecord(String[] values) {
        return new ContentRecord(values);
    }

    @Override
    public void addRecord(ContentRecord record) {
        contentRecords.add(record);
    }

    @Override
    public void close() throws IOException {
        if (csvReader != null) {
            csvReader.close();
        }
    }

    @Override
    public Iterator<ContentRecord> iterator() {
        // Sorting here rather than at load time also puts records added through addRecord in
        // order.
        Collections.sort(contentRecords);
        iterator = contentRecords.iterator();
        return new Iterator<ContentRecord>() {

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public ContentRecord next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
            }
        };
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CSVContentReader that = (CSVContentReader) o;

        if (contentRecords != null ? !contentRecords.equals(that.contentRecords) : that.contentRecords != null) {
            return false;
        }
        if (csvReader != null ? !csvReader.equals(that.csvReader) : that.csvReader != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return contentRecords != null ? contentRecords.hashCode() : 0;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CSVContentReader");
        sb.append("{csvReader=").append(csvReader);
        sb.append(", contentRecordSet=").append(contentRecords);
        sb.append(", iterator=").append(iterator);
        sb.append('}');
        return sb.toString();
    }
}
