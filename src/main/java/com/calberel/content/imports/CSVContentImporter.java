/*
 * Supplies BaseContentImporter with a CSV reader by wrapping the buffered input in a
 * CSVContentReader, and takes every other behaviour from that parent class. As a Seam component it
 * is created for each event.
 */
package com.calberel.content.imports;

import com.calberel.content.imports.reader.CSVContentReader;
import com.calberel.content.imports.reader.ContentReader;

import java.io.BufferedReader;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jboss.seam.ScopeType;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.Scope;

/**
 * Import a CSV file in the format specified in class com.calberel.content.imports.reader.ContentReader
 */
@Name("csvContentImporter")
@Scope(ScopeType.EVENT)
public class CSVContentImporter extends BaseContentImporter {

    private static final Logger log = Logger.getLogger(CSVContentImporter.class);

    public CSVContentImporter() {
    }

    @Override
    protected ContentReader getContentReader(BufferedReader bufReader) throws IOException {
        // A new reader is made on every call, around the reader passed in, so nothing carries over
        // from one import to the next.
        return new CSVContentReader(bufReader);
    }

}
