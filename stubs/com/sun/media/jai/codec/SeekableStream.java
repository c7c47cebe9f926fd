/*
 * Stand-in for com.sun.media.jai.codec.SeekableStream of Java Advanced Imaging (not served by any
 * registry), written from this project's callers. It only wraps a stream for JAI.create("stream").
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that passes every call to the stream it wraps. ImageIO, which decodes it in
 * JAI.create("stream"), buffers what it needs to seek, so no seeking is offered here.
 */
public class SeekableStream extends InputStream {

    private final InputStream in;

    private SeekableStream(InputStream in) {
        this.in = in;
    }

    /**
     * Wraps the stream. canSeekBackwards is ignored: ImageIO buffers the data it seeks over.
     */
    public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) {
        if (is == null) {
            throw new IllegalArgumentException("stream must not be null");
        }
        return new SeekableStream(is);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
