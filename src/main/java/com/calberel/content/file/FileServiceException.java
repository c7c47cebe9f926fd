package com.calberel.content.file;

/**
 * Unchecked failure to find, read, write or remove a stored file. The subject is the object the
 * file belongs to (e.g. an Image), or null.
 */
public class FileServiceException extends RuntimeException {

    private final Object subject;

    public FileServiceException(String message, Object subject) {
        super(message);
        this.subject = subject;
    }

    public FileServiceException(Throwable cause, Object subject) {
        super(cause);
        this.subject = subject;
    }

    public Object getSubject() {
        return subject;
    }
}
