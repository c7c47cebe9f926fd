/*
 * Contract for sources of content records: setReader loads input, addRecord adds one record,
 * iterator walks them and close releases the input.
 */
package com.calberel.content.imports.reader;

import com.calberel.content.imports.ContentRecord;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Iterator;

public interface ContentReader extends Iterable {

    public void setReader(BufferedReader bufReader) throws IOException ;

    public void addRecord(ContentRecord record);

    public void close() throws IOException;

    public Iterator<ContentRecord> iterator();

}
