/*
 * Stand-in for a Bluetooth door lock (the "STT lock" the app opens over RFCOMM channel 1). It is an
 * emulated device on BlueCove's emulator stack and answers the lock protocol as the app's Lock and
 * command classes speak it, keeping real state: locked or unlocked, its log, its configuration, the
 * keys it accepts (login challenge checked with MD2), and firmware received in chunks and checked.
 * Without a key login it reads or writes its configuration and turns only while its admin button is
 * held (the lock-admin pages tell the user to hold it).
 */
package btdevices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;

import se.jalrizo.mobile.lock.FirmwareVersion;
import se.jalrizo.mobile.lock.LockConfiguration;
import se.jalrizo.mobile.lock.LockConstants;
import se.jalrizo.mobile.lock.LockDataInputStream;
import se.jalrizo.mobile.lock.LockDataOutputStream;
import se.jalrizo.mobile.lock.TBDN;
import se.jalrizo.mobile.lock.util.MD2Digest;
import se.jalrizo.mobile.lock.util.StreamUtil;

public class DoorLock implements Runnable {
    /** Serial port profile; the first RFCOMM service of an emulated device gets channel 1. */
    private static final String SPP_UUID = "1101";
    private static final int CHALLENGE_LENGTH = 16;
    private static final int LOG_ENTRIES_PER_CHUNK = 4;
    private static final long MOTOR_MILLIS = 1500;
    private static final long REBOOT_MILLIS = 5000;
    private static final long INSTALL_MILLIS = 4000;
    private static final long ADMIN_BUTTON_MILLIS = 60000;

    private static final int EVENT_LOCK_OK = 1;
    private static final int EVENT_UNLOCK_OK = 2;
    private static final int EVENT_FAILED_LOGIN = 4;

    private final String address;
    private final String name;
    private final Vector keys;
    private final byte[] serial = new byte[10];
    private final int batteryLevel;
    private final Console console;

    private boolean isLocked = true;
    private final Vector log = new Vector();
    /** mountedRight, motorOption, battGood, battBad, sessionMaxTime, minWakeTime, sound, lockType */
    private byte[] config = {1, 0, 0x0B, 0x54, 0x0A, 0x28, 0, 60, 0, 5, 1, 1};
    /** Installed firmware: target to version text. */
    private final Hashtable firmware = new Hashtable();
    private long adminButtonUntil;
    /** How far the lock's clock is off, e.g. after a battery change (console "clock"). */
    private long clockOffset;

    /** When the running operation (motor turn or firmware install) is done; 0x0C reports on it. */
    private long operationDoneAt;

    private String upgradeVersion;
    private int upgradeSize;
    private int upgradeChecksum;
    private byte[] upgradeSignature;
    private ByteArrayOutputStream upgradeData;
    private boolean isRebootPending;

    private final Random random = new Random();

    public interface Console {
        void print(String line);
    }

    public DoorLock(String address, String name, String serialText, Vector keys, String installedFirmware,
            int batteryLevel, Console console) {
        this.address = address;
        this.name = name;
        this.keys = keys;
        this.batteryLevel = batteryLevel;
        this.console = console;
        byte[] s = serialText.getBytes();
        System.arraycopy(s, 0, serial, 0, Math.min(s.length, serial.length));
        FirmwareVersion[] versions = FirmwareVersion.parseMultiple(installedFirmware);
        for (int i = 0; i < versions.length; i++) {
            firmware.put(versions[i].getTarget(), versions[i].toString());
        }
    }

    public String address() {
        return address;
    }

    /** Runs the lock on its own emulated device until the process ends. */
    public void run() {
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
            BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
            String localAddress = LocalDevice.getLocalDevice().getBluetoothAddress();
            String url = "btspp://localhost:" + SPP_UUID + ";name=" + name;
            while (true) {
                StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(url);
                console.print("Lock " + localAddress + " ready (" + (isLocked() ? "locked" : "unlocked") + ")");
                while (!isRebootPending) {
                    StreamConnection connection = notifier.acceptAndOpen();
                    serve(connection);
                }
                notifier.close();
                reboot();
            }
        } catch (Exception e) {
            console.print("Lock " + address + " stopped: " + e);
            e.printStackTrace();
        }
    }

    private void reboot() throws InterruptedException {
        console.print("Lock " + address + " rebooting to install " + upgradeVersion + "...");
        Thread.sleep(REBOOT_MILLIS);
        synchronized (this) {
            isRebootPending = false;
            operationDoneAt = System.currentTimeMillis() + INSTALL_MILLIS;
            FirmwareVersion version = FirmwareVersion.parse(upgradeVersion);
            firmware.put(version.getTarget(), version.toString());
            upgradeVersion = null;
            upgradeData = null;
        }
    }

    /**
     * One phone connection: requests in, one reply frame each, until the phone closes, or until the
     * lock falls asleep after its minimum wake time (configuration) without a request.
     */
    private void serve(final StreamConnection connection) {
        String phone = "unknown";
        final Session session = new Session();
        try {
            phone = RemoteDevice.getRemoteDevice(connection).getBluetoothAddress();
            session.phoneAddress = phone;
            final InputStream rawIn = connection.openInputStream();
            final OutputStream rawOut = connection.openOutputStream();
            DataInputStream in = new DataInputStream(new LockDataInputStream(rawIn, 24 * 3600 * 1000));
            DataOutputStream out = new DataOutputStream(new LockDataOutputStream(rawOut));
            Thread sleeper = new Thread(new Runnable() {
                public void run() {
                    while (session.lastRequest + wakeMillis() > System.currentTimeMillis()) {
                        try {
                            Thread.sleep(250);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    try {
                        connection.close();
                        rawIn.close();
                        rawOut.close();
                    } catch (IOException e) {
                    }
                }
            });
            sleeper.setDaemon(true);
            sleeper.start();
            try {
                while (true) {
                    Request request = Request.read(in);
                    session.lastRequest = System.currentTimeMillis();
                    Reply reply = handle(request, session);
                    reply.write(out, lockTime(), batteryLevel);
                }
            } finally {
                sleeper.interrupt();
            }
        } catch (EOFException e) {
            // The phone closed the connection.
        } catch (IOException e) {
            console.print("Lock " + address + ": connection from " + phone + " ended: " + e.getMessage());
        } finally {
            try {
                connection.close();
            } catch (IOException e) {
            }
        }
    }

    private synchronized long wakeMillis() {
        return 1000L * (((config[8] & 0xFF) << 8) | (config[9] & 0xFF));
    }

    private synchronized Reply handle(Request request, Session session) throws IOException {
        switch (request.cmdId) {
        case 0x0A:
            return login(request, session);
        case 0x0B:
            return challengeReply(request, session);
        default:
            return execute(request, session);
        }
    }

    private Reply login(Request request, Session session) throws IOException {
        if (request.params.length != 19) {
            return Reply.error(request.cmdId, LockConstants.ERROR_PROTOCOL_PARAMETER_LENGTH);
        }
        DataInputStream params = new DataInputStream(new ByteArrayInputStream(request.params));
        session.validFrom = readDate(params);
        session.validTo = readDate(params);
        session.isLoggedIn = false;
        session.pending = request.next;
        session.challenge = new byte[CHALLENGE_LENGTH];
        random.nextBytes(session.challenge);
        return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, session.challenge);
    }

    /** The login is decided here: the answer must be MD2(key, challenge) for one of the lock's keys. */
    private Reply challengeReply(Request request, Session session) throws IOException {
        if (session.challenge == null) {
            return Reply.error(request.cmdId, LockConstants.ERROR_ILLEGAL_COMMAND);
        }
        byte[] challenge = session.challenge;
        session.challenge = null;
        Request pending = session.pending;
        session.pending = null;
        int replyId = pending == null ? request.cmdId : pending.cmdId;
        Date now = lockTime();
        boolean isValidNow = !now.before(session.validFrom) && now.before(session.validTo);
        if (!isValidNow || !isKnownAnswer(session, challenge, request.params)) {
            addLog(session.phoneAddress, EVENT_FAILED_LOGIN, 0);
            console.print("Lock " + address + ": failed login from " + session.phoneAddress);
            return Reply.error(replyId, LockConstants.ERROR_AUTHENTICATION_FAILED);
        }
        session.isLoggedIn = true;
        if (pending == null) {
            return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, null);
        }
        return execute(pending, session);
    }

    private boolean isKnownAnswer(Session session, byte[] challenge, byte[] answer) {
        for (Enumeration e = keys.elements(); e.hasMoreElements();) {
            byte[] key = (byte[]) e.nextElement();
            byte[] expected = new TBDN(session.validFrom, session.validTo, address, key).hash(challenge);
            if (equal(expected, answer)) {
                return true;
            }
        }
        return false;
    }

    private Reply execute(Request request, Session session) throws IOException {
        boolean isAdmin = session.isLoggedIn || System.currentTimeMillis() < adminButtonUntil;
        switch (request.cmdId) {
        case 0x0C:
            return status(request);
        case 0x32:
            if (!isAdmin) {
                return Reply.error(request.cmdId, LockConstants.ERROR_AUTHENTICATION_FAILED);
            }
            return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, concat(config, serial));
        case 0x28:
        case 0x29:
            if (!isAdmin) {
                return Reply.error(request.cmdId, LockConstants.ERROR_AUTHENTICATION_FAILED);
            }
            return turn(request, session);
        case 0x33:
            if (!isAdmin) {
                return Reply.error(request.cmdId, LockConstants.ERROR_AUTHENTICATION_FAILED);
            }
            if (request.params.length != 12) {
                return Reply.error(request.cmdId, LockConstants.ERROR_PROTOCOL_PARAMETER_LENGTH);
            }
            config = request.params;
            console.print("Lock " + address + ": configuration saved by " + session.phoneAddress);
            return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, null);
        }
        if (!session.isLoggedIn) {
            return Reply.error(request.cmdId, LockConstants.ERROR_AUTHENTICATION_FAILED);
        }
        switch (request.cmdId) {
        case 0x16:
            return logSize(request, session);
        case 0x14:
            return logChunk(request, session);
        case 0x3D:
            return startUpgrade(request);
        case 0x3E:
            return writeFirmware(request);
        case 0x3F:
            return finalizeUpgrade(request);
        default:
            return Reply.error(request.cmdId, LockConstants.ERROR_ILLEGAL_COMMAND);
        }
    }

    /** In progress (1 = yes) and succeeded (1 = yes): the stand-in's motor and installs never fail. */
    private Reply status(Request request) {
        boolean isInProgress = System.currentTimeMillis() < operationDoneAt;
        return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, new byte[] {(byte) (isInProgress ? 1 : 0), 1});
    }

    private Reply turn(Request request, Session session) {
        boolean lock = request.cmdId == 0x29;
        isLocked = lock;
        operationDoneAt = System.currentTimeMillis() + MOTOR_MILLIS;
        addLog(session.phoneAddress, lock ? EVENT_LOCK_OK : EVENT_UNLOCK_OK, 0);
        console.print("Lock " + address + ": " + (lock ? "locked" : "unlocked") + " by " + session.phoneAddress
                + (session.isLoggedIn ? " (key login)" : " (admin button)"));
        return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, null);
    }

    private Reply logSize(Request request, Session session) {
        session.logSnapshot = new Vector();
        for (Enumeration e = log.elements(); e.hasMoreElements();) {
            session.logSnapshot.addElement(e.nextElement());
        }
        session.logCursor = 0;
        int count = session.logSnapshot.size();
        return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, new byte[] {(byte) (count >> 8), (byte) count});
    }

    private Reply logChunk(Request request, Session session) {
        if (session.logSnapshot == null) {
            return Reply.error(request.cmdId, LockConstants.ERROR_ILLEGAL_COMMAND);
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int i = 0; i < LOG_ENTRIES_PER_CHUNK && session.logCursor < session.logSnapshot.size(); i++) {
            byte[] entry = (byte[]) session.logSnapshot.elementAt(session.logCursor++);
            data.write(entry, 0, entry.length);
        }
        return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, data.toByteArray());
    }

    /** Descriptor: version (UTF), image size, checksum, 16 signature bytes. */
    private Reply startUpgrade(Request request) {
        try {
            DataInputStream params = new DataInputStream(new ByteArrayInputStream(request.params));
            upgradeVersion = params.readUTF();
            upgradeSize = params.readInt();
            upgradeChecksum = params.readInt();
            upgradeSignature = new byte[16];
            params.readFully(upgradeSignature);
        } catch (IOException e) {
            upgradeData = null;
            return Reply.error(request.cmdId, LockConstants.ERROR_PROTOCOL_FORMAT);
        }
        upgradeData = new ByteArrayOutputStream();
        console.print("Lock " + address + ": receiving firmware " + upgradeVersion + ", " + upgradeSize + " bytes");
        return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, null);
    }

    /** Chunk: offset (int), length (u16), data padded with 0xFF to the full chunk size. */
    private Reply writeFirmware(Request request) throws IOException {
        if (upgradeData == null) {
            return Reply.error(request.cmdId, LockConstants.ERROR_ILLEGAL_COMMAND);
        }
        if (request.params.length < 6) {
            return Reply.error(request.cmdId, LockConstants.ERROR_PROTOCOL_PARAMETER_LENGTH);
        }
        DataInputStream params = new DataInputStream(new ByteArrayInputStream(request.params));
        int offset = params.readInt();
        int length = params.readUnsignedShort();
        int received = upgradeData.size();
        if (offset != received || length > request.params.length - 6 || received + length > upgradeSize) {
            return Reply.error(request.cmdId, LockConstants.ERROR_PROTOCOL_FORMAT);
        }
        byte[] chunk = new byte[length];
        params.readFully(chunk);
        for (int i = 6 + length; i < request.params.length; i++) {
            if (request.params[i] != (byte) 0xFF) {
                return Reply.error(request.cmdId, LockConstants.ERROR_PROTOCOL_FORMAT);
            }
        }
        upgradeData.write(chunk, 0, length);
        return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, null);
    }

    /**
     * Checks the whole image: its size, its checksum (the sum of its bytes) and its signature for
     * this lock (MD2 of the lock address text followed by the image). The lock then reboots once
     * the phone has gone and installs it.
     */
    private Reply finalizeUpgrade(Request request) {
        if (upgradeData == null) {
            return Reply.error(request.cmdId, LockConstants.ERROR_ILLEGAL_COMMAND);
        }
        byte[] image = upgradeData.toByteArray();
        if (image.length != upgradeSize || checksum(image) != upgradeChecksum) {
            console.print("Lock " + address + ": firmware " + upgradeVersion + " has a bad size or checksum");
            upgradeData = null;
            return Reply.error(request.cmdId, LockConstants.ERROR_CHECKSUM);
        }
        if (!equal(signature(address, image), upgradeSignature)) {
            console.print("Lock " + address + ": firmware " + upgradeVersion + " has a bad signature");
            upgradeData = null;
            return Reply.error(request.cmdId, LockConstants.ERROR_AUTHENTICATION_FAILED);
        }
        isRebootPending = true;
        return new Reply(request.cmdId, LockConstants.ERROR_NO_ERROR, null);
    }

    public static int checksum(byte[] image) {
        int sum = 0;
        for (int i = 0; i < image.length; i++) {
            sum += image[i] & 0xFF;
        }
        return sum;
    }

    public static byte[] signature(String lockAddress, byte[] image) {
        MD2Digest md2 = new MD2Digest();
        byte[] out = new byte[md2.getDigestSize()];
        byte[] a = lockAddress.getBytes();
        md2.update(a, 0, a.length);
        md2.update(image, 0, image.length);
        md2.doFinal(out, 0);
        return out;
    }

    /** Log entry: date[6], the phone's address as 6 bytes, event type, other, 2 unused bytes. */
    private void addLog(String phoneAddress, int eventType, int other) {
        ByteArrayOutputStream entry = new ByteArrayOutputStream();
        try {
            StreamUtil.writeDate(lockTime(), entry);
        } catch (IOException e) {
        }
        for (int i = 0; i < 6; i++) {
            entry.write(Integer.parseInt(phoneAddress.substring(2 * i, 2 * i + 2), 16));
        }
        entry.write(eventType);
        entry.write(other);
        entry.write(0);
        entry.write(0);
        log.addElement(entry.toByteArray());
    }

    // Console side.

    public synchronized boolean isLocked() {
        return isLocked;
    }

    public synchronized void setClockOffset(long millis) {
        clockOffset = millis;
    }

    public synchronized void pressAdminButton() {
        adminButtonUntil = System.currentTimeMillis() + ADMIN_BUTTON_MILLIS;
    }

    public synchronized String describe() {
        StringBuffer sb = new StringBuffer();
        sb.append("Lock ").append(address).append(" '").append(name).append("': ")
                .append(isLocked ? "locked" : "unlocked");
        sb.append(", firmware");
        for (Enumeration e = firmware.elements(); e.hasMoreElements();) {
            sb.append(' ').append(e.nextElement());
        }
        sb.append(", battery ").append(batteryLevel).append(", ").append(log.size()).append(" log entries");
        long admin = adminButtonUntil - System.currentTimeMillis();
        if (admin > 0) {
            sb.append(", admin button held ").append(admin / 1000).append(" s more");
        }
        if (upgradeData != null) {
            sb.append(", firmware upload ").append(upgradeData.size()).append('/').append(upgradeSize);
        }
        LockConfiguration c = new LockConfiguration();
        try {
            c.readFromStream(new DataInputStream(new ByteArrayInputStream(concat(config, serial))));
        } catch (IOException e) {
        }
        sb.append("\n").append(c.toString().trim());
        return sb.toString();
    }

    public synchronized String logText() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = log.elements(); e.hasMoreElements();) {
            byte[] entry = (byte[]) e.nextElement();
            sb.append(String.format("20%02d-%02d-%02d %02d:%02d:%02d", new Object[] {Integer.valueOf(entry[0]),
                    Integer.valueOf(entry[1]), Integer.valueOf(entry[2]), Integer.valueOf(entry[3]), Integer.valueOf(entry[4]),
                    Integer.valueOf(entry[5])}));
            sb.append(" phone ");
            for (int i = 6; i < 12; i++) {
                sb.append(String.format("%02X", new Object[] {Integer.valueOf(entry[i] & 0xFF)}));
            }
            sb.append(" event ").append(entry[12]).append(" other ").append(entry[13]).append('\n');
        }
        return sb.toString();
    }

    private synchronized Date lockTime() {
        return new Date(System.currentTimeMillis() + clockOffset);
    }

    private static Date readDate(DataInputStream in) throws IOException {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(2000 + in.read(), in.read() - 1, in.read(), in.read(), in.read(), in.read());
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static boolean equal(byte[] a, byte[] b) {
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /** What the lock remembers about one phone connection. */
    static class Session {
        String phoneAddress;
        volatile long lastRequest = System.currentTimeMillis();
        boolean isLoggedIn;
        Date validFrom;
        Date validTo;
        byte[] challenge;
        Request pending;
        Vector logSnapshot;
        int logCursor;
    }

    /** One command of a request frame: id, parameters and the command bundled after it, if any. */
    static class Request {
        int cmdId;
        byte[] params;
        Request next;

        static Request read(DataInputStream in) throws IOException {
            Request request = new Request();
            request.cmdId = in.readUnsignedShort();
            int length = in.readInt();
            if (length < 0 || length > 4096) {
                throw new IOException("Bad parameter length " + length);
            }
            request.params = new byte[length];
            in.readFully(request.params);
            if (in.read() == 1) {
                request.next = read(in);
            }
            return request;
        }
    }

    /** One reply frame: header (id, status, battery, lock time), then data length and data if any. */
    static class Reply {
        final int cmdId;
        final int status;
        final byte[] data;

        Reply(int cmdId, int status, byte[] data) {
            this.cmdId = cmdId;
            this.status = status;
            this.data = data;
        }

        /**
         * An error reply is the header alone, except for the log size (0x16), which still carries
         * its two count bytes; the phone looks at the status first.
         */
        static Reply error(int cmdId, int status) {
            return new Reply(cmdId, status, cmdId == 0x16 ? new byte[2] : null);
        }

        void write(DataOutputStream out, Date lockTime, int batteryLevel) throws IOException {
            out.writeShort(cmdId);
            out.writeShort(status);
            out.writeShort(batteryLevel);
            StreamUtil.writeDate(lockTime, out);
            if (data != null) {
                out.writeInt(data.length);
                out.write(data);
            }
            out.flush();
        }
    }
}
