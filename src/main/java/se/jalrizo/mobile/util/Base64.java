package se.jalrizo.mobile.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Base64 as RFC 4648 writes it: the standard alphabet, '=' padding and no line breaks.
 */
public class Base64 {

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static String encode(final byte[] data) {
        // Four characters per started group of three bytes: 5 bytes give 8.
        final StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            // A last group of 1 or 2 bytes writes n + 1 characters and pads with '=' to 4: "Ma"
            // gives "TWE=".
            final int n = Math.min(3, data.length - i);
            int bits = (data[i] & 0xFF) << 16;
            if (n > 1) {
                bits |= (data[i + 1] & 0xFF) << 8;
            }
            if (n > 2) {
                bits |= data[i + 2] & 0xFF;
            }
            for (int j = 0; j < 4; j++) {
                sb.append(j <= n ? ALPHABET.charAt((bits >> (18 - 6 * j)) & 0x3F) : '=');
            }
        }
        return sb.toString();
    }

    /** Characters outside the alphabet, such as line breaks and padding, are passed over. */
    public static byte[] decode(final String text) throws IOException {
        // Decoding stops at the first '=', since Base64InputStream ends there.
        final Base64InputStream in = new Base64InputStream(new ByteArrayInputStream(text.getBytes()));
        final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 3 / 4);
        int b;
        while ((b = in.read()) != -1) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** The six-bit value of an alphabet character, or -1 for any other character. */
    static int value(final int c) {
        return c == -1 ? -1 : ALPHABET.indexOf(c);
    }
}
