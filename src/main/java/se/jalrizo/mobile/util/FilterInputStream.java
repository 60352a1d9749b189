package se.jalrizo.mobile.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * CLDC 1.1 has no java.io.FilterInputStream: this one hands read() and close() on to the wrapped
 * stream.
 */
public class FilterInputStream extends InputStream {

    protected InputStream in;

    public FilterInputStream(final InputStream in) {
        this.in = in;
    }

    /**
     * Only read() is passed on; read(byte[], int, int) is InputStream's, which calls read() for
     * each byte.
     */
    public int read() throws IOException {
        return in.read();
    }

    public void close() throws IOException {
        in.close();
    }
}
