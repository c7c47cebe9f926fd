/*
 * An unchecked exception for import failures; it need not be declared, though the importer methods
 * list it in their throws clauses.
 */
package com.calberel.content.imports;

public class ContentImporterException extends RuntimeException {

    public ContentImporterException() {
    }

    public ContentImporterException(String message) {
        super(message);
    }

    public ContentImporterException(String message, Throwable cause) {
        super(message, cause);
    }

    public ContentImporterException(Throwable cause) {
        super(cause);
    }


}
