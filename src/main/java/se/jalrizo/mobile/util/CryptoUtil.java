/*
 * Turns a text into its MD5 checksum in lowercase hex, using Bouncy Castle's digest over the UTF-8
 * bytes, or the default encoding where UTF-8 is unsupported.
 */
package se.jalrizo.mobile.util;

import java.io.UnsupportedEncodingException;

import org.bouncycastle.crypto.digests.MD5Digest;

public class CryptoUtil {

    /** The MD5 of the text's UTF-8 bytes, as 32 lowercase hex digits. */
    public static String md5Sum(final String text) {
        final MD5Digest digest = new MD5Digest();
        byte[] data;
        try {
            data = text.getBytes("UTF-8");
        } catch (final UnsupportedEncodingException e) {
            data = text.getBytes();
        }
        digest.update(data, 0, data.length);
        final byte[] sum = new byte[digest.getDigestSize()];
        digest.doFinal(sum, 0);
        final StringBuffer hex = new StringBuffer(sum.length * 2);
        for (int i = 0; i < sum.length; i++) {
            // Setting bit 8 forces three hex digits, so dropping the first keeps a leading zero:
            // 0x0A gives "10a" and then "0a".
            hex.append(Integer.toHexString((sum[i] & 0xFF) | 0x100).substring(1));
        }
        return hex.toString();
    }
}
