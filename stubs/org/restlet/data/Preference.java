/*
 * Stand-in for Restlet 1.1 (not served by any registry), written from this project's callers.
 */
package org.restlet.data;

/**
 * A client preference, e.g. an accepted media type with its quality (0 to 1).
 */
public class Preference<T> {

    private T metadata;
    private float quality;

    public Preference(T metadata, float quality) {
        this.metadata = metadata;
        this.quality = quality;
    }

    public T getMetadata() {
        return metadata;
    }

    public float getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        return metadata + ";q=" + quality;
    }
}
