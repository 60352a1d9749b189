/*
 * The constructor does all the work: it checks the gzip header and skips its optional fields, then
 * inflate() decodes each deflate block into the growing out buffer, and then it compares the
 * trailer's CRC-32 and length with what was produced. inflateBlock decodes each block with Huffman
 * tables that build() makes from code lengths, either the fixed ones or those read by
 * readDynamicCodes. bits() feeds these decoders from the wrapped stream, least significant bit
 * first. After construction the wrapped stream is not touched again; the read methods and
 * available only move pos through out.
 */
package se.jalrizo.mobile.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one gzip member (RFC 1952) whose data is deflated (RFC 1951). CLDC has no java.util.zip,
 * so the inflater is written out here. The whole member is inflated, and its CRC-32 and size
 * checked, when the stream is opened; reads then return the inflated bytes.
 */
public class GZIPInputStream extends FilterInputStream {

    /**
     * Base lengths and extra-bit counts for length symbols 257 to 285, indexed by symbol minus
     * 257, as deflate defines them.
     */
    private static final short[] LENGTH_BASE = {3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
            35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258};
    private static final short[] LENGTH_EXTRA = {0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
            3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0};
    private static final short[] DIST_BASE = {1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
            257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145, 8193, 12289, 16385, 24577};
    private static final short[] DIST_EXTRA = {0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
            7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13};
    /**
     * Order in which a dynamic block lists the lengths of the 19 code-length symbols.
     */
    private static final int[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    /**
     * Built on first use and shared by every instance.
     */
    private static int[] crcTable;

    /**
     * Holds the whole inflated output, which back references copy from; it doubles whenever it
     * fills.
     */
    private byte[] out = new byte[4096];
    private int outLength;
    private int pos;
    /**
     * Bits read but not yet used, lowest first; bitCount tells how many are valid.
     */
    private int bitBuffer;
    private int bitCount;

    public GZIPInputStream(final InputStream in) throws IOException {
        super(in);
        // Gzip magic bytes and compression method 8, deflate; || stops reading at the first
        // mismatch.
        if (readByte() != 0x1f || readByte() != 0x8b || readByte() != 8) {
            throw new IOException("Not in GZIP format");
        }
        // RFC 1952 flag bits: 2 header CRC, 4 extra field, 8 file name, 16 comment; skip(6) then
        // passes modification time, extra flags and OS.
        final int flags = readByte();
        skip(6);
        if ((flags & 4) != 0) {
            // Java evaluates the left operand first, so the first byte read is the low byte of the
            // little-endian length; readInt relies on the same order.
            skip(readByte() | readByte() << 8);
        }
        if ((flags & 8) != 0) {
            // File name and comment are zero-terminated.
            while (readByte() != 0) {
            }
        }
        if ((flags & 16) != 0) {
            while (readByte() != 0) {
            }
        }
        if ((flags & 2) != 0) {
            skip(2);
        }
        inflate();
        // The trailer holds the CRC first and the length second.
        if (readInt() != crc32() || readInt() != outLength) {
            throw new IOException("Corrupt GZIP trailer");
        }
    }

    public int read() throws IOException {
        return pos < outLength ? out[pos++] & 0xFF : -1;
    }

    /**
     * A request for zero bytes returns 0, except at the end, where it returns -1.
     */
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (pos >= outLength) {
            return -1;
        }
        final int n = Math.min(len, outLength - pos);
        System.arraycopy(out, pos, b, off, n);
        pos += n;
        return n;
    }

    public int available() throws IOException {
        return outLength - pos;
    }

    private void inflate() throws IOException {
        final short[] lengthCount = new short[16];
        final short[] lengthSymbol = new short[288];
        final short[] distCount = new short[16];
        final short[] distSymbol = new short[30];
        boolean last;
        do {
            last = bits(1) == 1;
            final int type = bits(2);
            if (type == 0) {
                // A stored block starts at the next byte boundary, so leftover bits are dropped;
                // skip(2) passes over NLEN, the complement of LEN.
                bitBuffer = 0;
                bitCount = 0;
                final int len = readByte() | readByte() << 8;
                skip(2);
                for (int i = 0; i < len; i++) {
                    put(readByte());
                }
            } else if (type == 1) {
                final int[] lengths = new int[318];
                for (int i = 0; i < 288; i++) {
                    // Fixed lengths: literals 0-143 take 8 bits, 144-255 nine, 256-279 seven and
                    // 280-287 eight; the 30 distance codes take 5 bits each and are kept from
                    // offset 288.
                    lengths[i] = i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8;
                }
                for (int i = 288; i < 318; i++) {
                    lengths[i] = 5;
                }
                build(lengthCount, lengthSymbol, lengths, 0, 288);
                build(distCount, distSymbol, lengths, 288, 30);
                inflateBlock(lengthCount, lengthSymbol, distCount, distSymbol);
            } else if (type == 2) {
                readDynamicCodes(lengthCount, lengthSymbol, distCount, distSymbol);
                inflateBlock(lengthCount, lengthSymbol, distCount, distSymbol);
            } else {
                throw new IOException("Invalid deflate block type");
            }
        } while (!last);
    }

    private void readDynamicCodes(final short[] lengthCount, final short[] lengthSymbol,
            final short[] distCount, final short[] distSymbol) throws IOException {
        // Counts are sent with offsets: 257 or more literal/length codes, at least 1 distance code
        // and at least 4 code-length codes.
        final int nlen = bits(5) + 257;
        final int ndist = bits(5) + 1;
        final int ncode = bits(4) + 4;
        final int[] lengths = new int[320];
        for (int i = 0; i < ncode; i++) {
            lengths[CODE_LENGTH_ORDER[i]] = bits(3);
        }
        // This table decodes only the code-length alphabet; the loop below may overwrite lengths
        // from index 0 because the table is already built.
        build(lengthCount, lengthSymbol, lengths, 0, 19);
        int i = 0;
        while (i < nlen + ndist) {
            final int symbol = decode(lengthCount, lengthSymbol);
            // Symbols 0-15 are lengths themselves; 16 repeats the previous length 3-6 times, 17
            // writes 3-10 zeros and 18 writes 11-138 zeros; e.g. 18 with extra bits 5 gives 16
            // zeros.
            if (symbol < 16) {
                lengths[i++] = symbol;
                continue;
            }
            int value = 0;
            int repeat;
            if (symbol == 16) {
                if (i == 0) {
                    throw new IOException("Invalid deflate code lengths");
                }
                value = lengths[i - 1];
                repeat = 3 + bits(2);
            } else if (symbol == 17) {
                repeat = 3 + bits(3);
            } else {
                repeat = 11 + bits(7);
            }
            // A repeat may cross from literal/length lengths into distance lengths, but not run
            // past their total.
            if (i + repeat > nlen + ndist) {
                throw new IOException("Invalid deflate code lengths");
            }
            while (repeat-- > 0) {
                lengths[i++] = value;
            }
        }
        build(lengthCount, lengthSymbol, lengths, 0, nlen);
        // Distance lengths move to the front so build can read them at offset 0.
        System.arraycopy(lengths, nlen, lengths, 0, ndist);
        build(distCount, distSymbol, lengths, 0, ndist);
    }

    private void inflateBlock(final short[] lengthCount, final short[] lengthSymbol,
            final short[] distCount, final short[] distSymbol) throws IOException {
        int symbol;
        while ((symbol = decode(lengthCount, lengthSymbol)) != 256) {
            if (symbol < 256) {
                put(symbol);
                continue;
            }
            symbol -= 257;
            if (symbol >= 29) {
                throw new IOException("Invalid deflate length");
            }
            final int len = LENGTH_BASE[symbol] + bits(LENGTH_EXTRA[symbol]);
            final int distSym = decode(distCount, distSymbol);
            if (distSym >= 30) {
                throw new IOException("Invalid deflate distance");
            }
            final int dist = DIST_BASE[distSym] + bits(DIST_EXTRA[distSym]);
            // A distance may not reach back before the first output byte.
            if (dist > outLength) {
                throw new IOException("Invalid deflate distance");
            }
            // The copy goes one byte at a time, so a distance shorter than the length repeats
            // bytes just written: distance 1 with length 5 copies the last byte five times.
            for (int i = 0; i < len; i++) {
                put(out[outLength - dist]);
            }
        }
    }

    /** Canonical Huffman tables: count[n] codes of length n, symbols in code order. */
    private static void build(final short[] count, final short[] symbol, final int[] lengths, final int off, final int n) {
        for (int i = 0; i < 16; i++) {
            count[i] = 0;
        }
        for (int i = 0; i < n; i++) {
            count[lengths[off + i]]++;
        }
        final short[] offsets = new short[16];
        // offsets[len] becomes the first slot in symbol for codes of that length; zero-length
        // symbols are counted in count[0] but never placed.
        for (int len = 1; len < 15; len++) {
            offsets[len + 1] = (short) (offsets[len] + count[len]);
        }
        // Filling in symbol order keeps symbols of equal length sorted, which gives canonical code
        // order.
        for (int i = 0; i < n; i++) {
            if (lengths[off + i] != 0) {
                symbol[offsets[lengths[off + i]]++] = (short) i;
            }
        }
    }

    private int decode(final short[] count, final short[] symbol) throws IOException {
        int code = 0;
        int first = 0;
        int index = 0;
        // Bits arrive most significant first; first is the first code of the current length and
        // index the number of symbols with shorter codes. With A of length 1 and B, C of length 2
        // (codes 0, 10, 11), bits 1 then 1: code 1 is not below first+count 1, so index 1, first
        // 2, code 2; the next bit gives 3, and 3-2 < 2 returns symbol[1+3-2], C.
        for (int len = 1; len < 16; len++) {
            code |= bits(1);
            final int c = count[len];
            if (code - c < first) {
                return symbol[index + code - first];
            }
            index += c;
            first = (first + c) << 1;
            code <<= 1;
        }
        // No code of up to 15 bits matched.
        throw new IOException("Invalid deflate code");
    }

    private int bits(final int n) throws IOException {
        while (bitCount < n) {
            // New bytes go above the bits that are left, so values come out least significant bit
            // first; at most 13 bits are asked for, so the buffer never holds more than 20.
            bitBuffer |= readByte() << bitCount;
            bitCount += 8;
        }
        final int value = bitBuffer & ((1 << n) - 1);
        bitBuffer >>>= n;
        bitCount -= n;
        return value;
    }

    private void put(final int b) {
        if (outLength == out.length) {
            final byte[] bigger = new byte[out.length * 2];
            System.arraycopy(out, 0, bigger, 0, outLength);
            out = bigger;
        }
        out[outLength++] = (byte) b;
    }

    private int readByte() throws IOException {
        final int b = in.read();
        if (b == -1) {
            throw new EOFException("Unexpected end of GZIP stream");
        }
        return b;
    }

    private void skip(int n) throws IOException {
        while (n-- > 0) {
            readByte();
        }
    }

    private int readInt() throws IOException {
        return readByte() | readByte() << 8 | readByte() << 16 | readByte() << 24;
    }

    private int crc32() {
        if (crcTable == null) {
            final int[] table = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    // The reflected CRC-32 polynomial that gzip uses.
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                }
                table[n] = c;
            }
            crcTable = table;
        }
        // The register starts as all ones and is complemented at the end, as gzip's CRC-32 is
        // defined; & 0xFF drops the sign extension of out[i].
        int crc = 0xFFFFFFFF;
        for (int i = 0; i < outLength; i++) {
            crc = crcTable[(crc ^ out[i]) & 0xFF] ^ (crc >>> 8);
        }
        return ~crc;
    }
}
