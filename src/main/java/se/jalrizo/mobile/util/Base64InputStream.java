package se.jalrizo.mobile.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Base64 text from the wrapped stream and returns the decoded bytes, up to the wrapped
 * stream's end or the first '=' padding character.
 */
public class Base64InputStream extends FilterInputStream {

    private int bits;
    private int bitCount;
    private boolean ended;

    public Base64InputStream(final InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        while (bitCount < 8) {
            if (ended) {
                return -1;
            }
            final int c = in.read();
            // Fewer than 8 leftover bits are dropped at the end: "TWE" gives 0x4D and 0x61.
            if (c == -1 || c == '=') {
                ended = true;
                continue;
            }
            final int v = Base64.value(c);
            if (v != -1) {
                // Only the low bitCount bits of bits are used; older ones shifting out of the int
                // do no harm.
                bits = (bits << 6) | v;
                bitCount += 6;
            }
        }
        bitCount -= 8;
        return (bits >> bitCount) & 0xFF;
    }
}
