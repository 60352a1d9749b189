/*
 * Stand-in for the DM80 alarm/visit central: one phone's TCP session. It reads the phone's frames
 * (0x02, Base64 of SttCipher-encrypted XML, 0x03; not gzipped), answers Requests with one Response
 * each, acknowledges Posts, and writes its own frames gzipped before the cipher, as
 * se.jalrizo.mobile.dm80.Dm80Client reads them.
 */
package dm80central;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import org.w3c.dom.Element;

import se.jalrizo.mobile.util.SttCipher;

public class CentralConnection extends Thread {

    private final Dm80Central central;

    private final Socket socket;

    private final OutputStream out;

    /** The listening port the phone came in on (DM80-1 or DM80-2). */
    public final int port;

    /** Set by an accepted login, cleared by the logout message. */
    volatile CentralData.Section user;

    volatile String phone;

    volatile String application;

    volatile boolean loggedIn;

    /** MessageIDs of Posts already received here: a resend keeps its ID and is acked again. */
    private final Set<String> seenPosts = new HashSet<String>();

    CentralConnection(Dm80Central central, Socket socket, int port) throws IOException {
        this.central = central;
        this.socket = socket;
        this.port = port;
        this.out = socket.getOutputStream();
        setDaemon(true);
    }

    public String who() {
        return (user != null ? user.id : "?") + "@" + port + (loggedIn ? "" : " (not logged in)");
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    public void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String frame;
            while ((frame = readFrame(in)) != null) {
                handle(frame);
            }
        } catch (IOException e) {
            // the phone closed or reset the link; nothing to answer
        } finally {
            close();
            central.closed(this);
        }
    }

    // ---------------------------------------------------------------- framing

    /** Skips to 0x02 and returns the text up to 0x03, or null at end of stream. */
    static String readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b == -1) {
                return null;
            }
        } while (b != 2);
        StringBuilder sb = new StringBuilder();
        while ((b = in.read()) != 3) {
            if (b == -1) {
                return null;
            }
            sb.append((char) b);
        }
        return sb.toString();
    }

    /** Base64 text of a phone frame to its XML: the cipher leaves 2 stale bytes at the end. */
    public static String decode(String base64) throws IOException {
        byte[] buf = Base64.getMimeDecoder().decode(base64);
        if (buf.length < 2) {
            throw new IOException("frame too short");
        }
        SttCipher.DecryptMessage(buf);
        return new String(buf, 0, buf.length - 2, "UTF-8");
    }

    /** A whole central frame: 0x02, Base64(cipher(gzip(UTF-8 xml))), 0x03. */
    public static byte[] encode(String xml) throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream z = new GZIPOutputStream(gz);
        z.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml).getBytes("UTF-8"));
        z.close();
        String text = Base64.getEncoder().encodeToString(SttCipher.EncryptMessage(gz.toByteArray()));
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(2);
        frame.write(text.getBytes("US-ASCII"));
        frame.write(3);
        return frame.toByteArray();
    }

    synchronized void send(String xml) {
        try {
            out.write(encode(xml));
            out.flush();
        } catch (IOException e) {
            central.log("could not write to " + who() + ": " + e.getMessage());
        }
    }

    private static String header(String root, String msgId) {
        return "<" + root + "><MessageID>" + msgId + "</MessageID><DateTime>"
                + CentralData.dateTime(new Date()) + "</DateTime>";
    }

    void sendPost(String msgId, String dataXml) {
        send(header("Post", msgId) + "<Data>" + dataXml + "</Data></Post>");
    }

    private void respond(String msgId, String dataXml) {
        send(header("Response", msgId) + "<Data>" + dataXml + "</Data></Response>");
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(String frame) {
        Element root;
        try {
            root = Xml.parse(decode(frame));
        } catch (Exception e) {
            central.log("unreadable frame from " + who() + ": " + e);
            return;
        }
        String kind = root.getTagName();
        String msgId = Xml.text(root, "MessageID");
        List<Element> data = Xml.children(Xml.child(root, "Data"));
        Element body = data.isEmpty() ? null : data.get(0);
        if (kind.equals("Ack")) {
            // the phone's receipt for a central post: nothing to answer
        } else if (kind.equals("Request") && body != null && body.getTagName().equals("MELoginRequest")) {
            respond(msgId, login(body));
        } else if (kind.equals("Request") && body != null && body.getTagName().equals("RequestData")) {
            respond(msgId, dataResponse(body));
        } else if (kind.equals("Request") && body != null && body.getTagName().equals("KeepAlive")) {
            respond(msgId, "<KeepAlive></KeepAlive>");
        } else if (kind.equals("Post") && body != null) {
            post(msgId, body);
        } else {
            central.log("unknown " + kind + " from " + who());
            send(header("Error", msgId) + "<Status>UnknownMessage</Status></Error>");
        }
    }

    private String login(Element req) {
        String name = Xml.text(req, "Username");
        String password = Xml.text(req, "Password");
        String number = Xml.text(req, "MENumber");
        CentralData data = central.data();
        CentralData.Section u = data.find("user", name == null ? "" : name);
        String status;
        if (!"2".equals(Xml.text(req, "ProtocolVersion"))) {
            status = "BadProtocolVersion";
        } else if (u == null || password == null || !md5Hex(u.get("password", "")).equalsIgnoreCase(password)) {
            status = "BadCredentials";
        } else if (u.get("phone") != null && !phoneOf(u, number)) {
            status = "BadPhoneNumber";
        } else {
            status = "Accepted";
        }
        central.log("login " + name + " phone " + number + " app " + Xml.text(req, "ApplicationVersion")
                + " on port " + port + ": " + status);
        Xml x = new Xml().open("MELoginResponse").tag("Status", status);
        if (status.equals("Accepted")) {
            user = u;
            phone = digits(number);
            application = u.get("application", "Action");
            loggedIn = true;
            x.tag("PersonnelID", u.get("personnelId", u.id)).tag("Application", application)
                    .tag("ProtocolVersion", "2");
            String[] keys = { "KeyLockTimeout", "RequestTimeout", "RequestMaxRetryCount", "KeepAliveTimeout",
                    "TimeToStoreFinishedVisits", "IncomingCallTimeoutSecs", "MonitorReminderTimeout",
                    "CallFinishedConfirmationEnabled", "AutoRestartEnabled", "ShowKeyNoInVisitList",
                    "SttLockSupportEnabled" };
            for (int i = 0; i < keys.length; i++) {
                x.optional(keys[i], data.setting(u, keys[i]));
            }
            String[] required = central.requiredVersion();
            x.optional("RequiredAppVersion", required[0]).optional("RequiredAppUrl", required[1]);
        }
        return x.close().toString();
    }

    /** One DataResponse with one child per Request, in request order. */
    private String dataResponse(Element requestData) {
        CentralData data = central.data();
        Xml x = new Xml().open("DataResponse");
        for (Element r : Xml.children(Xml.child(requestData, "RequestList"))) {
            String type = Xml.text(r, "Type");
            String key = Xml.text(r, "Key");
            String value = Xml.text(r, "Value");
            if (value == null) {
                value = "";
            }
            String note;
            if ("TESList".equals(type)) {
                data.writeTesList(x, value);
                note = data.list(value).size() + " items";
            } else if ("TeamList".equals(type)) {
                note = data.writeTeamList(x, value) + " teams";
            } else if ("PersonnelSchedule".equals(type)) {
                note = data.writeSchedule(x, value) + " visits/activities";
            } else if ("PersonInfo".equals(type)) {
                String team = value.indexOf(',') < 0 ? value : value.substring(0, value.indexOf(','));
                note = data.writePersonInfoList(x, team) + " persons of team " + team;
            } else if ("TemporaryKey".equals(type)) {
                note = temporaryKey(x, key);
            } else if ("Firmware".equals(type)) {
                note = data.writeFirmware(x, value) ? "sent" : "unknown version";
            } else if ("FirmwareSignature".equals(type)) {
                note = data.writeSignature(x, value) ? "sent" : "unknown lock or version";
            } else {
                note = "unknown type, left out";
            }
            central.log(who() + " asks " + type + " " + key + "=" + value + ": " + note);
        }
        return x.close().toString();
    }

    /**
     * Key is "address,lockDateTime,user,base64(key)". The central hands out the lock's key from
     * its register, valid 15 minutes from the lock's time, when the phone presented that key.
     */
    private String temporaryKey(Xml x, String key) {
        String[] f = key == null ? new String[0] : key.split(",", 4);
        if (f.length < 4) {
            return "malformed key, refused";
        }
        CentralData.LockEntry l = central.data().lock(f[0]);
        if (l == null || l.get("key") == null
                || !java.util.Arrays.equals(CentralData.decode(l.get("key")), CentralData.decode(f[3]))) {
            return "unknown lock or key, refused";
        }
        Date from = CentralData.parseDateTime(f[1]);
        if (from == null) {
            return "bad lock time, refused";
        }
        x.open("TBDN").tag("TBDNK", l.get("key")).tag("ValidFrom", CentralData.dateTime(from))
                .tag("ValidUntil", CentralData.dateTime(new Date(from.getTime() + 15 * 60000L)))
                .tag("Address", f[0]).close();
        return "granted to " + f[2];
    }

    private void post(String msgId, Element body) {
        boolean resend = !seenPosts.add(msgId);
        boolean nack = !resend && central.takeNack();
        if (body.getTagName().equals("MELogoutMessage")) {
            loggedIn = false;
        }
        central.received(this, msgId, body, nack ? "Nack" : "Ack", resend);
        send(header(nack ? "Nack" : "Ack", msgId) + "</" + (nack ? "Nack" : "Ack") + ">");
        if (!nack && !resend) {
            central.handled(this, body);
        }
    }

    private static boolean phoneOf(CentralData.Section user, String number) {
        for (String p : user.list("phone")) {
            if (digits(p).equals(digits(number))) {
                return true;
            }
        }
        return false;
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** Lowercase hex MD5 of the UTF-8 bytes: the form the phone sends its password in. */
    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) {
                sb.append(Integer.toHexString((d[i] & 0xff) | 0x100).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
