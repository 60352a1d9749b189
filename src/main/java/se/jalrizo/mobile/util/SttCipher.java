/*
 * XORs each byte with an 8-bit key stream from GetNewRandom. EncryptMessage seeds the stream with
 * a time-based value stored in two leading header bytes. DecryptMessage, DecryptMessageInPlace and
 * the nested InputStream rebuild the seed from those bytes and regenerate the same sequence, so
 * bytes must be processed in order from the first.
 */
package se.jalrizo.mobile.util;

import java.io.IOException;
import java.util.Random;

public class SttCipher {

     /**
      * Shifts the value left eight times, each time feeding in as bit 0 the parity of bits 7, 3, 2
      * and 1 (the mask 142), and keeps the low 8 bits; e.g. GetNewRandom(1) gives 99.
      */
     static int GetNewRandom(final int lastRandom)
    {
        int newRandom = lastRandom;
        for (int i = 0; i < 8; i++)
        {
            int tappedBits = newRandom & 142; // 10001110
            int lsbit = 0;

            newRandom <<= 1;
            int mask = (1 << 7);
            for (int look = 1; look < 8; look++)
            {
                if ((tappedBits & mask) != 0) lsbit ^= 1;
                mask >>= 1;
            }

            newRandom ^= lsbit;
        }
        return (newRandom & 255);
    }

    static int GetSystemRandom() {

        final Random rnd = new Random(System.currentTimeMillis());
        // Yields 0 to 254, so each header byte below holds 0 to 15.
        return rnd.nextInt(255);
    }

    public static byte[] EncryptMessage(final byte[] msg)
    {
        final int systemRandom = GetSystemRandom();
        final byte[] newmsg = new byte[msg.length + 2];

        // The seed is split into its high and low nibbles; decryption rebuilds it as (b0 << 4) +
        // b1.
        newmsg[0] = (byte)(systemRandom >> 4);
        newmsg[1] = (byte)(systemRandom & 15);

        int lastrandom = systemRandom;
        for (int i = 0; i < msg.length; i++)
        {
             lastrandom = GetNewRandom(lastrandom);
             newmsg[i + 2] = (byte)((msg[i] ^ lastrandom) & 255);
        }

        return newmsg;
    }

    public static byte[] DecryptMessage(final byte[] _buf)
    {
        // Decrypts into the caller's array, moving plaintext to the front, so _buf is altered
        // before the copy.
        int lastrandom = (_buf[0] << 4) + _buf[1];

        for (int i = 2, j = 0; i < _buf.length; i++, j++) {
            lastrandom = GetNewRandom(lastrandom);
            _buf[j] = (byte)((_buf[i] ^ lastrandom) & 255);
        }

        final byte[] plain = new byte[_buf.length - 2];
        System.arraycopy(_buf, 0, plain, 0, plain.length);
        return plain;
    }

    public static int DecryptMessageInPlace(final byte[] _buf) {

        int lastrandom = (_buf[0] << 4) + _buf[1];
        int pos = 0;

        for (int i = 2; i < _buf.length; i++, pos++)
        {
            lastrandom = GetNewRandom(lastrandom);
            // pos + 2 always equals i, so the plaintext stays at index 2 onward and the return
            // value is its length.
            _buf[pos + 2] = (byte)((_buf[i] ^ lastrandom) & 255);
        }

        return _buf.length - 2;
    }

    public static class InputStream extends FilterInputStream {

        private int key;
        private boolean initialized = false;

        public InputStream(java.io.InputStream _in) throws IOException {
            super(_in);
            initialize();
        }

        /**
         * Pulls bytes one at a time through read() so each byte advances the key; returns -1 only
         * when no byte was read, otherwise the count read before end of stream.
         */
        public int read(final byte[] b, final int off, final int len) throws IOException {

            int i = off;
            for (; i < off + len; i++) {

                final int c = read();

                if (c != -1) {
                    b[i] = (byte) (c & 0xFF);
                }
                else {
                    // eof?
                    if (i == off) {
                        return -1;
                    }
                    else {
                        // return what we have before eof was reached
                        break;
                    }
                }
            }
            return i - off;
        }

        public int read() throws IOException {

            final int input = in.read();
            int out;
            
            if (input == -1) return -1;

            this.key = GetNewRandom(this.key);
            out = input ^ key;

            return out & 0xFF;
        }

        /**
         * Called from the constructor so that the two header bytes are read before any data and
         * the key matches the seed EncryptMessage wrote.
         */
        private void initialize() throws IOException {

            if (!initialized) {
                // consume the key
                int b1 = in.read();
                int b2 = in.read();
                this.key = (b1 << 4) + b2;
                initialized = true;
            }
        }
    }

}
