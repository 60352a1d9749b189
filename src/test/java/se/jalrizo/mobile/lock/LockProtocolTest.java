/*
 * Tests the lock protocol with no device present. ScriptedLock frames scripted reply bytes with
 * LockDataOutputStream and reads them back through LockDataInputStream, recording each request a
 * Command writes. Most tests build replies with reply and ok, run a command against the script,
 * and then check the recorded request ids and parameters. Other tests exercise framing, timeouts,
 * a search with no stack, text splitting, firmware version comparison, and chunked firmware upload
 * with progress reporting.
 */
package se.jalrizo.mobile.lock;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.jalrizo.mobile.lock.commands.Command;
import se.jalrizo.mobile.lock.commands.GetConfigurationCommand;
import se.jalrizo.mobile.lock.commands.LoginCommand;
import se.jalrizo.mobile.lock.commands.UnlockCommand;
import se.jalrizo.mobile.lock.commands.UpgradeFirmwareCommand;
import se.jalrizo.mobile.lock.util.StreamUtil;
import se.jalrizo.mobile.lock.util.StringUtil;

/** The rules the lock jobs rest on: lock replies and their error codes, firmware versions and chunks. */
public class LockProtocolTest {

    /** A lock link that plays back reply frames and keeps each request (unframed). */
    static class ScriptedLock extends LockConnection {
        /**
         * Each request is held as writeToStream produced it: two id bytes, a four-byte int, then
         * the parameters. cmdId and params depend on that layout.
         */
        final List<byte[]> requests = new ArrayList<byte[]>();
        final DataInputStream in;
        int reopened;

        /**
         * Each reply is written and flushed on its own, so each becomes a separate frame, read
         * back in order through one stream with a 5000 ms timeout. With no replies the stream is
         * empty, so the first reply read hits the end of the link.
         */
        ScriptedLock(byte[]... replies) throws IOException {
            ByteArrayOutputStream framed = new ByteArrayOutputStream();
            LockDataOutputStream out = new LockDataOutputStream(framed);
            for (byte[] r : replies) {
                out.write(r);
                out.flush();
            }
            in = new DataInputStream(new LockDataInputStream(new ByteArrayInputStream(framed.toByteArray()), 5000));
        }

        /**
         * Requests are kept unframed, so tests can read the fields directly.
         */
        public void writeRequest(Command command) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            command.writeToStream(new DataOutputStream(b));
            requests.add(b.toByteArray());
        }

        public DataInputStream inputStream() {
            return in;
        }

        public void close() {
        }

        /**
         * Only counts calls; the upgrade test expects exactly one.
         */
        public void reopen() {
            reopened++;
        }

        /**
         * Big-endian 16-bit id from the first two bytes; for example, bytes 0x00 and 0x28 give
         * 0x28.
         */
        int cmdId(int request) {
            return ((requests.get(request)[0] & 0xFF) << 8) | (requests.get(request)[1] & 0xFF);
        }

        /**
         * Starts after the two id bytes; ByteArrayInputStream caps the length of 100000 at the
         * array's end. The int is read past, so the returned stream starts at the first parameter.
         */
        DataInputStream params(int request) throws IOException {
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(requests.get(request), 2, 100000));
            d.readInt();
            return d;
        }
    }

    /** Reply: id, status, battery, lock time, then data length and data when there is data. */
    static byte[] reply(int cmdId, int status, int battery, byte[] data) throws IOException {
        // Writes a two-byte id, status and battery, then the date from StreamUtil.writeDate. The
        // int length and the data follow only when data is non-null, so ok replies carry no length
        // field.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(cmdId);
        d.writeShort(status);
        d.writeShort(battery);
        StreamUtil.writeDate(new Date(), d);
        if (data != null) {
            d.writeInt(data.length);
            d.write(data);
        }
        return b.toByteArray();
    }

    /**
     * A status 1 reply with battery 3000 and no data; the tests treat status 1 as success.
     */
    static byte[] ok(int cmdId) throws IOException {
        return reply(cmdId, 1, 3000, null);
    }

    /**
     * The validity runs from the epoch to Long.MAX_VALUE / 2 ms, so it covers any test clock and
     * login never needs server authentication.
     */
    static TBDN tbdn(byte[] key) {
        return new TBDN(new Date(0), new Date(Long.MAX_VALUE / 2), "00025B000009", key);
    }

    @Test
    public void repliesAreParsedAndAnErrorStatusBecomesTheLocksErrorCode() throws Exception {
        // A "bad command" message (id 2) is skipped; the configuration reply after it is read.
        byte[] config = {0, 1, 0x0B, 0x54, 0x0A, 0x28, 0, 60, 0, 30, 0, 1, 'S', 'T', 'T', '0', '0', '0', '0', '0', '0', '9'};
        // The first reply has id 2 and must be skipped, so the command only succeeds if it reads
        // on to the 0x32 reply.
        ScriptedLock lock = new ScriptedLock(reply(2, 1, 3000, new byte[] {9, 9, 9}), reply(0x32, 1, 3000, config));
        GetConfigurationCommand get = new GetConfigurationCommand();
        get.execute(tbdn(new byte[16]), lock);
        assertEquals("STT0000009", get.getConfiguration().serialNumber());
        assertFalse(get.getConfiguration().isMountedRight());
        assertEquals(60, get.getConfiguration().getSessionMaxTime());
        assertEquals(30, get.getConfiguration().getMinimumWakeTime());

        // Status 5 (authentication failed) is thrown as code 5; the battery level is still kept.
        UnlockCommand unlock = new UnlockCommand();
        try {
            // Status 5 with battery 2800, so the test can check the battery is recorded even
            // though the command throws.
            unlock.execute(tbdn(new byte[16]), new ScriptedLock(reply(0x28, 5, 2800, null)));
            fail();
        } catch (LockException e) {
            assertEquals(5, e.getCode());
        }
        assertEquals(2800, unlock.lastBatteryStatus());
    }

    @Test
    public void unlockPollsTheStatusAndFailsWhenTheLockReportsFailure() throws Exception {
        // One ok for the unlock (0x28), then two status replies (0x0C). The command keeps polling
        // after the first one and stops at the second, whose zero bytes come with the failure
        // text.
        ScriptedLock lock = new ScriptedLock(ok(0x28), reply(0x0C, 1, 3000, new byte[] {1, 1}),
                reply(0x0C, 1, 3000, new byte[] {0, 0, 'M', 'O', 'T', 'O', 'R', 'E', 'R', 'R'}));
        try {
            new UnlockCommand().execute(tbdn(new byte[16]), lock);
            fail();
        } catch (LockException e) {
            assertEquals(-1, e.getCode());
            // A failed status gives code -1, and the message ends with the reply's trailing text.
            assertTrue(e.getMessage(), e.getMessage().endsWith("MOTORERR"));
        }
        // Confirms one unlock request and exactly two status polls.
        assertEquals(Arrays.asList(0x28, 0x0C, 0x0C), Arrays.asList(lock.cmdId(0), lock.cmdId(1), lock.cmdId(2)));
    }

    @Test
    public void loginAnswersTheChallengeWithMd2OfKeyAndChallengeAndMapsFailures() throws Exception {
        // With the key "a", the hashed input is "abc", which gives a known digest to check
        // against.
        byte[] challenge = "bc".getBytes();
        // The second reply answers the unlock carried in the login frame; its status 5 is what the
        // login reports.
        ScriptedLock lock = new ScriptedLock(reply(0x0A, 1, 3000, challenge), reply(0x28, 5, 3000, null));
        // The clock is reported as synchronized and the key is valid, so any call to
        // doServerAuthentication fails the test.
        LoginCommand.LoginHelper helper = new LoginCommand.LoginHelper() {
            public Date getDate() {
                return new Date();
            }

            public byte[] doServerAuthentication(Date date, byte[] bs, TBDN tempTbdn) {
                throw new AssertionError("the key is valid for both clocks");
            }

            public boolean isTimeSynchronizedWithServer() {
                return true;
            }
        };
        TBDN key = tbdn("a".getBytes());
        try {
            new LoginCommand(key, helper, new UnlockCommand()).execute(key, lock);
            fail();
        } catch (LockException e) {
            assertEquals(5, e.getCode());
        }
        // The login carries the unlock in the same frame: 19 parameter bytes, then "more follows".
        assertEquals(0x0A, lock.cmdId(0));
        // 2 id bytes + 4 int bytes + 19 login parameter bytes + 1 flag byte, then 7 more bytes for
        // the appended unlock.
        assertEquals(2 + 4 + 19 + 1 + 7, lock.requests.get(0).length);
        assertEquals(1, lock.requests.get(0)[2 + 4 + 19]);
        // MD2("abc"), the RFC 1319 test vector.
        DataInputStream answer = lock.params(1);
        byte[] hash = new byte[16];
        answer.readFully(hash);
        assertEquals("da853b0d3f88d99b30283a69e6ded6bb", hex(hash));

        // The link ends before the challenge: code 120.
        try {
            // An empty script ends the link before any challenge arrives; this must map to code
            // 120, not to a generic IO failure.
            new LoginCommand(key, helper, new UnlockCommand()).execute(key, new ScriptedLock());
            fail();
        } catch (LockException e) {
            assertEquals(120, e.getCode());
        }
    }

    @Test
    public void framesAreEscapedAndABadChecksumIsRefused() throws Exception {
        // The payload includes both frame markers, and the loop below checks that neither appears
        // between the frame's first and last bytes.
        byte[] payload = {0x00, (byte) 0xC0, (byte) 0xC1, 0x7D, 0x20, (byte) 0xFF};
        ByteArrayOutputStream framed = new ByteArrayOutputStream();
        LockDataOutputStream out = new LockDataOutputStream(framed);
        out.write(payload);
        out.flush();
        byte[] frame = framed.toByteArray();
        assertEquals(0xC0, frame[0] & 0xFF);
        assertEquals(0xC1, frame[frame.length - 1] & 0xFF);
        for (int i = 1; i < frame.length - 1; i++) {
            assertTrue((frame[i] & 0xFF) != 0xC0 && (frame[i] & 0xFF) != 0xC1);
        }
        byte[] back = new byte[payload.length];
        new DataInputStream(new LockDataInputStream(new ByteArrayInputStream(frame), 5000)).readFully(back);
        assertArrayEquals(payload, back);

        // Alters the byte just before the end marker, so the frame no longer matches its checksum.
        frame[frame.length - 2]++;
        try {
            // The very first read() already fails, so a frame is validated before any of its bytes
            // is handed out.
            new LockDataInputStream(new ByteArrayInputStream(frame), 5000).read();
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Bad checksum"));
        }
    }

    @Test(timeout = 20000)
    public void aLockFallingSilentInTheMiddleOfAReplyTimesOut() throws Exception {
        // The start of a frame, then nothing; as a Bluetooth link, a read waits until the stream is closed.
        InputStream silent = new InputStream() {
            // The first read returns the frame start; every later read blocks in wait() until
            // close() is called.
            boolean isStarted;
            boolean isClosed;

            public synchronized int read() throws IOException {
                if (!isStarted) {
                    isStarted = true;
                    return LockConstants.START_OF_FRAME;
                }
                while (!isClosed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // Ends a blocked read the way a closed Bluetooth stream does.
                throw new IOException("Stream closed");
            }

            public synchronized void close() {
                isClosed = true;
                notifyAll();
            }
        };
        try {
            // A 1000 ms reply timeout; if the read instead blocks for good, the 20 s JUnit limit
            // fails the test.
            new LockDataInputStream(silent, 1000).read();
            fail();
        } catch (TimedOutException e) {
            assertEquals(LockConstants.RETURNCODE_RESPONSE_TIMED_OUT, e.getCode());
        }
    }

    @Test(timeout = 30000)
    public void aLockSearchThatCannotStartIsReportedAsFailed() throws Exception {
        // No Bluetooth stack in this test: the searcher cannot get the local device.
        final CountDownLatch failed = new CountDownLatch(1);
        new SttLockSearcher().searchForLocks(new SttLockSearcher.LockSearchCallback() {
            public void onSearchFinished(Vector lockAddresses) {
            }

            public void onSearchFailed() {
                failed.countDown();
            }
        });
        assertTrue(failed.await(20, TimeUnit.SECONDS));
    }

    @Test
    public void aLockTheCentralSendsWithoutAKeyIsOpenedWithoutKeyLogin() {
        // As the person register's parser builds it: the door then opens while the lock's button is held.
        assertFalse(new Lock.Builder().addLockAddress("00025B000009").build().hasLockKey());
    }

    @Test
    public void aTextOfTheDelimiterAloneSplitsIntoOneEmptyText() {
        // "," splits into a single empty string, not two; a text with no delimiter comes back
        // whole.
        assertArrayEquals(new String[] {""}, StringUtil.split(",", ','));
        assertArrayEquals(new String[] {"a"}, StringUtil.split("a", ','));
    }

    @Test
    public void firmwareVersionsAreComparedPerTargetToDecideTheUpgrade() {
        // Entries are separated by ';'. The parse also accepts ',' with surrounding spaces, and
        // null gives an empty array.
        FirmwareVersion[] v = FirmwareVersion.parseMultiple("MAIN:1.1;BT:1.0");
        assertEquals(2, v.length);
        assertEquals("MAIN", v[0].getTarget());
        assertEquals("BT:1.0", v[1].toString());
        assertArrayEquals(v, FirmwareVersion.parseMultiple(" MAIN:1.1, BT:1.0 "));
        assertEquals(0, FirmwareVersion.parseMultiple(null).length);
        // Same target with a different version is not equal, which is what lets contains find the
        // missing versions.
        assertFalse(FirmwareVersion.parse("MAIN:1.0").equals(v[0]));

        // MAIN differs (1.0 installed, 1.1 recommended) while BT matches, so an upgrade is
        // recommended for MAIN only.
        Lock old = new Lock.Builder().addLockAddress("00025B000009").addInstalledVersion("MAIN:1.0;BT:1.0")
                .addRecommendedVersion("MAIN:1.1;BT:1.0").build();
        assertTrue(old.isUpgradeRecommended());
        // The upgrade installs only the recommended versions the lock lacks.
        assertTrue(old.getInstalledVersions().contains(old.getRecommendedVersions()[1]));
        assertFalse(old.getInstalledVersions().contains(old.getRecommendedVersions()[0]));

        assertFalse(new Lock.Builder().addInstalledVersion("MAIN:1.1;BT:1.0").addRecommendedVersion("MAIN:1.1;BT:1.0")
                .build().isUpgradeRecommended());
        // With no installed versions, no upgrade is recommended.
        assertFalse(new Lock.Builder().addRecommendedVersion("MAIN:1.1").build().isUpgradeRecommended());
    }

    /** A 300-byte image: bytes 0, 1, 2, ... */
    static Firmware firmware(byte[] signature) {
        // The byte cast wraps, so image[i] is i mod 256; for example, image[256] is 0.
        final byte[] image = new byte[300];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        FirmwareReader reader = new FirmwareReader() {
            public Firmware firmware() {
                return null;
            }

            public InputStream openStream() {
                return new ByteArrayInputStream(image);
            }

            public int size() {
                return image.length;
            }
        };
        // The last argument, 128, is the chunk length the upload test expects. 12345 is sent in
        // the descriptor after the size.
        return new Firmware(reader, FirmwareVersion.parse("MAIN:1.1"), signature, 12345, 128);
    }

    @Test
    public void upgradeSendsTheImageInPaddedChunksThenFinalizesAndWaitsForTheInstall() throws Exception {
        byte[] signature = new byte[16];
        Arrays.fill(signature, (byte) 7);
        // Replies in request order: descriptor (0x3D), three chunks (0x3E), finalize (0x3F), then
        // one status reply (0x0C) for the install wait.
        ScriptedLock lock = new ScriptedLock(ok(0x3D), ok(0x3E), ok(0x3E), ok(0x3E), ok(0x3F),
                reply(0x0C, 1, 3000, new byte[] {0, 1}));
        final List<Integer> progress = new ArrayList<Integer>();
        UpgradeFirmwareCommand upgrade = new UpgradeFirmwareCommand(firmware(signature), null);
        upgrade.setProgressObserver(new UpgradeFirmwareCommand.ProgressObserver() {
            public void onProgressChanged(int permille) {
                progress.add(permille);
            }
        });
        upgrade.execute(tbdn(new byte[16]), lock);

        // Descriptor layout: version as UTF, image size 300, the value 12345, then the 16-byte
        // signature.
        DataInputStream descriptor = lock.params(0);
        assertEquals(0x3D, lock.cmdId(0));
        assertEquals("MAIN:1.1", descriptor.readUTF());
        assertEquals(300, descriptor.readInt());
        assertEquals(12345, descriptor.readInt());
        byte[] sent = new byte[16];
        descriptor.readFully(sent);
        assertArrayEquals(signature, sent);

        // 300 bytes in 128-byte chunks gives 128, 128 and 300 − 256 = 44.
        int[] lengths = {128, 128, 44};
        for (int c = 0; c < 3; c++) {
            assertEquals(0x3E, lock.cmdId(1 + c));
            // Every chunk request is 141 bytes: 2 + 4 header bytes, 134 parameter bytes (4-byte
            // offset, 2-byte length, 128 data), then 1 trailing byte.
            assertEquals(2 + 4 + 134 + 1, lock.requests.get(1 + c).length);
            DataInputStream chunk = lock.params(1 + c);
            assertEquals(128 * c, chunk.readInt());
            assertEquals(lengths[c], chunk.readUnsignedShort());
            for (int i = 0; i < 128; i++) {
                // Unused positions are padded with 0xFF. Data bytes are (offset + i) & 0xFF; for
                // example, the first byte of the third chunk is 256 & 0xFF = 0.
                assertEquals(i < lengths[c] ? (128 * c + i) & 0xFF : 0xFF, chunk.readUnsignedByte());
            }
        }
        assertEquals(Arrays.asList(0x3F, 0x0C), Arrays.asList(lock.cmdId(4), lock.cmdId(5)));
        assertEquals(1, lock.reopened);
        // Per-mille progress after each chunk, rounded down: 128/300 gives 426, 256/300 gives 853,
        // and 300/300 gives 1000.
        assertEquals(Arrays.asList(426, 853, 1000), progress);
    }

    @Test
    public void aRefusedChunkStopsTheUpgradeBeforeFinalize() throws Exception {
        // The descriptor is accepted and the first chunk is refused with ERROR_CHECKSUM.
        ScriptedLock lock = new ScriptedLock(ok(0x3D), reply(0x3E, LockConstants.ERROR_CHECKSUM, 3000, null));
        try {
            new UpgradeFirmwareCommand(firmware(new byte[16]), null).execute(tbdn(new byte[16]), lock);
            fail();
        } catch (LockException e) {
            assertEquals(LockConstants.ERROR_CHECKSUM, e.getCode());
        }
        // Only the descriptor and one chunk were sent; there are no further chunks and no
        // finalize.
        assertEquals(2, lock.requests.size());
    }

    /**
     * Two lowercase hex digits per byte. OR-ing 0x100 forces three digits and substring drops the
     * leading 1; for example, 0x0D gives "10d" and then "0d".
     */
    static String hex(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            sb.append(Integer.toHexString((b[i] & 0xFF) | 0x100).substring(1));
        }
        return sb.toString();
    }
}
