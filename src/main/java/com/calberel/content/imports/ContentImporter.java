/*
 * Declares two import entry points, one taking a stream and one a file, each importing into a
 * given Environment and returning a success flag.
 */
package com.calberel.content.imports;

import com.calberel.kiwi.Environment;

import java.io.File;
import java.io.InputStream;

public interface ContentImporter {

    public boolean doImport(Environment environment, InputStream inputStream) throws ContentImporterException;

    public boolean doImport(Environment environment, File file) throws ContentImporterException;

}
