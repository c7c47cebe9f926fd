package com.calberel.content;

/**
 * Unchecked failure in content handling, such as an extension class that cannot be loaded.
 */
public class ContentException extends RuntimeException {

    public ContentException(String message) {
        super(message);
    }
}
