/*
 * An unchecked exception that carries a severity, ERROR by default or WARN. Each standard
 * message/cause constructor has a twin that also sets the severity, so callers can decide whether
 * the failure is fatal.
 */
package com.calberel.content;

public class ImageException extends RuntimeException {

    public enum Severity {
        ERROR, WARN
    }

    /**
     * Initialised here so every constructor that takes no severity leaves it at ERROR.
     */
    private Severity severity = ImageException.Severity.ERROR;

    public ImageException() {
        super();
    }

    /**
     * Sets only the severity; message and cause stay null.
     */
    public ImageException(Severity severity) {
        this.severity = severity;
    }

    public ImageException(String s) {
        super(s);
    }

    public ImageException(Severity severity, String s) {
        super(s);
        this.severity = severity;
    }

    public ImageException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ImageException(Severity severity, String s, Throwable throwable) {
        super(s, throwable);
        this.severity = severity;
    }

    public ImageException(Throwable throwable) {
        super(throwable);
    }

    public ImageException(Severity severity, Throwable throwable) {
        super(throwable);
        this.severity = severity;
    }

    public Severity getSeverity() {
        return severity;
    }
}
