package se.jalrizo.mobile.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * CLDC 1.1 has no java.io.FilterInputStream: this one hands every call on to the wrapped stream.
 */
public class FilterInputStream extends InputStream {

    protected InputStream in;

    public FilterInputStream(final InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        return in.read();
    }

    public int read(final byte[] b, final int off, final int len) throws IOException {
        return in.read(b, off, len);
    }

    public int available() throws IOException {
        return in.available();
    }

    public void close() throws IOException {
        in.close();
    }
}
