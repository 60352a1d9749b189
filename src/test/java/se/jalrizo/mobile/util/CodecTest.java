/*
 * Round-trips this package's codec classes against the JDK. Its GZIPInputStream must read what
 * java.util.zip writes, and its Base64 must match java.util.Base64. SttCipher must decrypt what it
 * encrypted, and XmlWriter output must read back through XmlReader. gzip() builds gzip data at a
 * chosen compression level, and readAll() drains a stream completely.
 */
package se.jalrizo.mobile.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class CodecTest {

    /**
     * GZIPOutputStream takes no level argument, so an anonymous subclass sets the level on its
     * protected Deflater field def in an initializer, before anything is written.
     */
    private static byte[] gzip(byte[] data, int level) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(out) {
            {
                def.setLevel(level);
            }
        };
        gz.write(data);
        gz.close();
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 333-byte buffer makes reads end at sizes that don't line up with block or power-of-two
        // boundaries.
        byte[] buf = new byte[333];
        int n;
        while ((n = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void gzipReadsStoredFixedAndDynamicBlocks() throws IOException {
        Random random = new Random(7);
        byte[] noise = new byte[70000];
        random.nextBytes(noise);
        byte[] text = new byte[100000];
        for (int i = 0; i < text.length; i++) {
            // The sample string is 41 characters long, so the text repeats it whole.
            text[i] = (byte) "<Item><ID>4</ID><Text>Dusch</Text></Item>".charAt(i % 41);
        }
        // Empty input, one byte, random noise and repetitive text are each written at three
        // levels. NO_COMPRESSION yields stored blocks, and 70000 noise bytes exceed the 65535-byte
        // limit of one stored block.
        byte[][] inputs = {new byte[0], "a".getBytes(), noise, text};
        int[] levels = {Deflater.NO_COMPRESSION, Deflater.BEST_SPEED, Deflater.BEST_COMPRESSION};
        for (byte[] data : inputs) {
            for (int level : levels) {
                assertArrayEquals(data, readAll(new GZIPInputStream(new ByteArrayInputStream(gzip(data, level)))));
            }
        }
    }

    @Test
    public void gzipRefusesAnotherFormatAndACorruptTrailer() throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream deflate = new DeflaterOutputStream(raw);
        deflate.write("hello".getBytes());
        deflate.close();
        byte[] corrupt = gzip("hello hello".getBytes(), 6);
        // A gzip trailer is the CRC-32 followed by the length in its last 8 bytes, so flipping a
        // bit 6 bytes from the end alters the CRC.
        corrupt[corrupt.length - 6] ^= 1;
        // The bad inputs are a zlib stream with no gzip header, the stream with the corrupted
        // trailer, and a header that ends after four bytes.
        byte[][] bad = {raw.toByteArray(), corrupt, new byte[] {0x1f, (byte) 0x8b, 8, 0}};
        for (byte[] b : bad) {
            try {
                // The constructor alone has to throw, so opening the stream must already read
                // through to the trailer.
                new GZIPInputStream(new ByteArrayInputStream(b));
                fail("accepted a bad stream");
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void base64MatchesTheStandardForEveryPaddingAndSkipsLineBreaks() throws IOException {
        byte[] data = new byte[40];
        new Random(3).nextBytes(data);
        // Lengths 0 to 6 cover each remainder mod 3, so no padding, one '=' and two '=' are each
        // compared at least twice.
        for (int n = 0; n <= 6; n++) {
            byte[] part = new byte[n];
            System.arraycopy(data, 0, part, 0, n);
            String text = java.util.Base64.getEncoder().encodeToString(part);
            assertEquals(text, Base64.encode(part));
            assertArrayEquals(part, Base64.decode(text));
        }
        String wrapped = java.util.Base64.getMimeEncoder().encodeToString(data);
        // The same 40 bytes, MIME encoded, must come back intact through the streaming decoder.
        assertArrayEquals(data, readAll(new Base64InputStream(new ByteArrayInputStream(wrapped.getBytes()))));
    }

    @Test
    public void decryptMessageGivesBackWhatEncryptMessageWasGiven() throws IOException {
        byte[] xml = "<Post><MessageID>7</MessageID></Post>".getBytes("UTF-8");
        assertArrayEquals(xml, SttCipher.DecryptMessage(SttCipher.EncryptMessage(xml)));
    }

    @Test
    public void xmlWriterValuesReadBackAsWritten() throws IOException {
        // The ampersand must be escaped by the writer and unescaped by the reader for the text to
        // compare equal.
        String name = "Karlsson & Son";
        XmlReader reader = new XmlReader(new StringReader(new XmlWriter("Post").addTag("PersonnelName", name).endTag().toString()));
        // The first nextTag reaches Post and the second reaches PersonnelName, whose text is then
        // read.
        reader.nextTag();
        reader.nextTag();
        assertEquals(name, reader.readText());
    }
}
