/*
 * Reads CSV content exactly as its parent does, except that each row becomes an ImageContentRecord
 * built from that row's values.
 */
package com.calberel.content.imports.reader;

import com.calberel.content.imports.ContentRecord;
import com.calberel.content.imports.ImageContentRecord;

import java.io.BufferedReader;
import java.io.IOException;

public class CSVImageContentReader extends CSVContentReader {

    public CSVImageContentReader(BufferedReader bufReader) throws IOException {
        super(bufReader);
    }

    protected ContentRecord getNewContentRecord(String[] values) {
        return new ImageContentRecord(values);
    }

}
