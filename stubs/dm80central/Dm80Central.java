/*
 * Stand-in for the DM80 alarm/visit central that the phone app talks to over socket:// (see
 * se.jalrizo.mobile.dm80.Dm80Client). A Java SE program with its own main: it listens on loopback
 * (DM80-1 on 10000, DM80-2 on 10001), answers logins and list requests from a plain data file
 * (central.txt beside this file), stores and acknowledges the phone's posts in a journal, and on
 * an operator's console command pushes alarms and alarm statuses to the logged-in alarm phones.
 */
package dm80central;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Element;

public class Dm80Central {

    public static final List<String> STATUSES = Arrays.asList(new String[] { "Assigned", "Revoked",
            "CallAnswered", "CallFinished", "CallFailed" });

    /** One Post the central received, as kept in the journal. */
    public static class Received {
        public final Date time = new Date();
        public final int port;
        public final String user;
        public final String msgId;
        /** The Data child's tag: TaskMessage, AlarmHandling, RegisterLock, MELogoutMessage... */
        public final String type;
        public final Element data;
        /** "Ack" or "Nack", as answered. */
        public final String reply;
        /** True when the phone sent the same MessageID again on the same link. */
        public final boolean resend;

        Received(int port, String user, String msgId, Element data, String reply, boolean resend) {
            this.port = port;
            this.user = user;
            this.msgId = msgId;
            this.type = data.getTagName();
            this.data = data;
            this.reply = reply;
            this.resend = resend;
        }

        /** Text at a path below the Data child, e.g. "PersonKey/SSN"; null when missing. */
        public String get(String path) {
            Element e = data;
            String[] steps = path.split("/");
            for (int i = 0; i < steps.length - 1 && e != null; i++) {
                e = Xml.child(e, steps[i]);
            }
            return Xml.text(e, steps[steps.length - 1]);
        }

        /** The event's own time: received minus DiffTime, the seconds it waited in the phone's queue. */
        public Date eventTime() {
            String diff = get("DiffTime");
            long s = diff != null && diff.matches("\\d+") ? Long.parseLong(diff) : 0;
            return new Date(time.getTime() - s * 1000);
        }

        public String xml() {
            return Xml.toText(data);
        }

        public String toString() {
            return CentralData.dateTime(time) + " port=" + port + " user=" + user + " id=" + msgId + " " + reply
                    + (resend ? " resend" : "") + " " + xml();
        }
    }

    /** An alarm the central pushed, and what the phones did with it. */
    public static class Alarm {
        public final String nr;
        public final String code;
        public final CentralData.Section person;
        public final boolean voice;
        public final Date time = new Date();
        final List<String> phones = new ArrayList<String>();
        final List<String> actions = new ArrayList<String>();
        String takenBy;
        String takenByUser;
        String reasonId;
        public volatile String status = "Sent";

        Alarm(String nr, String code, CentralData.Section person, boolean voice) {
            this.nr = nr;
            this.code = code;
            this.person = person;
            this.voice = voice;
        }
    }

    private volatile CentralData data;

    private final File journal;

    private PrintStream out = System.out;

    private final List<CentralConnection> connections = new ArrayList<CentralConnection>();

    private final List<Received> posts = new ArrayList<Received>();

    private final List<Received> unread = new ArrayList<Received>();

    private final List<Alarm> alarms = new ArrayList<Alarm>();

    private ServerSocket server1;

    private ServerSocket server2;

    private int port1 = -1;

    private int port2 = -1;

    private volatile boolean down;

    private boolean nackNext;

    private volatile boolean auto;

    /** Set by the operator; null means the data file's RequiredAppVersion/RequiredAppUrl. */
    private String[] required;

    private int nextPostId = 1;

    private long nextAlarmNr = System.currentTimeMillis() / 1000 % 1000000;

    private final Timer timer = new Timer(true);

    /** @param journal file the received posts are appended to, or null */
    public Dm80Central(CentralData data, File journal) {
        this.data = data;
        this.journal = journal;
    }

    /** Where events are printed; null for none. */
    public void setOut(PrintStream out) {
        this.out = out;
    }

    public CentralData data() {
        return data;
    }

    // ---------------------------------------------------------------- listening

    /**
     * Listens on 127.0.0.1. A port of 0 takes a free one (see getPort/getPort2); a negative port2
     * means no DM80-2 listener.
     */
    public synchronized void start(int port, int port2) throws IOException {
        server1 = listen(port);
        port1 = server1.getLocalPort();
        if (port2 >= 0) {
            server2 = listen(port2);
            this.port2 = server2.getLocalPort();
        }
        log("DM80 central listening on 127.0.0.1:" + port1 + (server2 != null ? " and :" + this.port2 : "")
                + ", data " + data.file);
    }

    public int getPort() {
        return port1;
    }

    public int getPort2() {
        return port2;
    }

    private ServerSocket listen(int port) throws IOException {
        final ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        Thread t = new Thread("dm80central-" + s.getLocalPort()) {
            public void run() {
                while (true) {
                    Socket c;
                    try {
                        c = s.accept();
                    } catch (IOException e) {
                        return;
                    }
                    try {
                        CentralConnection cc = new CentralConnection(Dm80Central.this, c, s.getLocalPort());
                        synchronized (Dm80Central.this) {
                            // A closed listener's accept can still return a link that came in while the
                            // central went down; it is dropped with the rest.
                            if (s.isClosed()) {
                                cc.close();
                                return;
                            }
                            connections.add(cc);
                        }
                        log("phone connected on port " + s.getLocalPort());
                        cc.start();
                    } catch (IOException e) {
                        log("accept failed: " + e);
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        return s;
    }

    private synchronized void closeAll() {
        closeQuietly(server1);
        closeQuietly(server2);
        server1 = null;
        server2 = null;
        for (CentralConnection c : new ArrayList<CentralConnection>(connections)) {
            c.close();
        }
    }

    private static void closeQuietly(ServerSocket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignore) {
        }
    }

    public synchronized void stop() {
        closeAll();
        timer.cancel();
    }

    /**
     * Down: the listeners close and every link is dropped, so the phone's connects are refused.
     * Up: listens again on the same ports.
     */
    public synchronized void setDown(boolean isDown) throws IOException {
        if (isDown && !down) {
            down = true;
            closeAll();
            log("central is DOWN: connections refused");
        } else if (!isDown && down) {
            down = false;
            server1 = listen(port1);
            if (port2 >= 0) {
                server2 = listen(port2);
            }
            log("central is UP again");
        }
    }

    synchronized void closed(CentralConnection c) {
        if (connections.remove(c)) {
            log("phone disconnected: " + c.who());
        }
    }

    /** The newest logged-in link of a phone, DM80-1 before DM80-2; null when it has none. */
    private synchronized CentralConnection link(String phone) {
        CentralConnection best = null;
        for (CentralConnection c : connections) {
            if (c.loggedIn && c.phone.equals(phone) && (best == null || best.port != port1 || c.port == port1)) {
                best = c;
            }
        }
        return best;
    }

    public synchronized List<String> loggedIn() {
        List<String> l = new ArrayList<String>();
        for (CentralConnection c : connections) {
            if (c.loggedIn) {
                l.add(c.user.id + " phone " + c.phone + " " + c.application + " on port " + c.port);
            }
        }
        return l;
    }

    // ---------------------------------------------------------------- operator settings

    /** The next Post is answered with Nack (the phone queues it again for later). */
    public synchronized void nackNextPost() {
        nackNext = true;
    }

    synchronized boolean takeNack() {
        boolean n = nackNext;
        nackNext = false;
        return n;
    }

    /**
     * Auto: the first phone to accept an alarm is Assigned it and the others get Revoked; a voice
     * alarm's call is then answered and finished a few seconds later.
     */
    public void setAuto(boolean on) {
        auto = on;
    }

    /** Version the login reply names as required; null version for none. Null url: the file's. */
    public synchronized void setRequiredVersion(String version, String url) {
        required = new String[] { version, version == null ? null : url != null ? url : data.settings().get("RequiredAppUrl") };
    }

    synchronized String[] requiredVersion() {
        if (required != null) {
            return required;
        }
        return new String[] { data.settings().get("RequiredAppVersion"), data.settings().get("RequiredAppUrl") };
    }

    public void reload() throws IOException {
        data = CentralData.load(data.file);
        log("data reloaded from " + data.file);
    }

    // ---------------------------------------------------------------- posts

    void received(CentralConnection c, String msgId, Element body, String reply, boolean resend) {
        Received r = new Received(c.port, c.user != null ? c.user.id : null, msgId, body, reply, resend);
        synchronized (this) {
            posts.add(r);
            unread.add(r);
            notifyAll();
        }
        log("post " + msgId + " from " + c.who() + ": " + describe(r) + " -> " + reply + (resend ? " (resend)" : ""));
        if (journal != null) {
            try {
                Writer w = new OutputStreamWriter(new FileOutputStream(journal, true), "UTF-8");
                w.write(r.toString() + System.getProperty("line.separator"));
                w.close();
            } catch (IOException e) {
                log("journal not written: " + e);
            }
        }
    }

    /** Every post received so far, in order. */
    public synchronized List<Received> getPosts() {
        return new ArrayList<Received>(posts);
    }

    /**
     * Waits for the oldest not yet taken post of this type (e.g. "TaskMessage") and takes it;
     * null on timeout.
     */
    public synchronized Received takePost(String type, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (Received r : unread) {
                if (r.type.equals(type)) {
                    unread.remove(r);
                    return r;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private String describe(Received r) {
        if (r.type.equals("TaskMessage") && r.get("AlarmNr") != null) {
            return "alarm " + r.get("AlarmNr") + " signed, reason " + reason(r.get("AlarmReasonID")) + ", presence "
                    + r.get("PresenceVerificationMethod");
        }
        if (r.type.equals("TaskMessage")) {
            CentralData.Section p = data.person(String.valueOf(r.get("PersonKey/SSN")));
            String who = (p != null ? p.fullName() : r.get("PersonKey/SSN")) + " visit " + r.get("VisitID") + " at "
                    + CentralData.dateTime(r.eventTime());
            String reg = r.get("RegType");
            if ("31".equals(reg)) {
                return "visit started: " + who;
            }
            if ("36".equals(reg)) {
                return "visit done: " + who + ", services " + services(r.data);
            }
            if ("33".equals(reg)) {
                String id = r.get("VisitExceptID");
                Map<String, String> cancel = data.list("VISITEXCEPT_CANCEL");
                Map<String, String> missed = data.list("VISITEXCEPT_MISSED");
                return "time report: " + who + (id == null ? "" : ", exception "
                        + (cancel.containsKey(id) ? "cancel " + cancel.get(id) : missed.containsKey(id) ? "missed " + missed.get(id) : id));
            }
            return "task " + reg + ": " + who;
        }
        if (r.type.equals("AlarmHandling")) {
            return "alarm " + r.get("AlarmNr") + " " + r.get("Status");
        }
        if (r.type.equals("RegisterLock")) {
            return "register lock " + r.get("DeviceAddress") + " serial " + r.get("SerialNumber") + " for person "
                    + r.get("PersonGuid");
        }
        if (r.type.equals("MELogoutMessage")) {
            return "logout";
        }
        return r.xml();
    }

    private List<String> services(Element task) {
        Map<String, String> names = data.list("SERVICELIST");
        List<String> l = new ArrayList<String>();
        for (Element s : Xml.children(task)) {
            if (s.getTagName().equals("Service")) {
                String id = Xml.text(s, "ServiceID");
                l.add(names.containsKey(id) ? names.get(id) : id);
            }
        }
        return l;
    }

    private String reason(String id) {
        Map<String, String> reasons = data.list("ALARM_REASON");
        return id != null && reasons.containsKey(id) ? reasons.get(id) : id;
    }

    /**
     * What the central does about a post beyond storing it: a successful firmware upgrade report
     * changes the lock's installed firmware in the register; the alarm flow.
     */
    synchronized void handled(CentralConnection c, Element body) {
        if (body.getTagName().equals("FirmwareUpgradeReport") && "true".equals(Xml.text(body, "Success"))) {
            data.setInstalled(Xml.text(body, "DeviceAddress"), Xml.text(body, "FirmwareVersion"));
        }
        String nr = Xml.text(body, "AlarmNr");
        final Alarm a = nr != null ? alarm(nr) : null;
        if (a == null) {
            return;
        }
        // A link that was never logged in (the phone's DM80-2 after a reconnect) is taken to be
        // the only phone the alarm went to.
        String phone = c.phone != null ? c.phone : a.phones.size() == 1 ? a.phones.get(0) : null;
        if (phone == null) {
            log("alarm " + nr + ": cannot tell which phone answered on " + c.who());
            return;
        }
        if (body.getTagName().equals("TaskMessage")) {
            a.reasonId = Xml.text(body, "AlarmReasonID");
            a.status = "Completed";
        } else if (body.getTagName().equals("AlarmHandling")) {
            String status = Xml.text(body, "Status");
            a.actions.add(status);
            if ("Accepted".equals(status) && a.takenBy == null) {
                a.takenBy = phone;
                a.takenByUser = c.user != null ? c.user.id : null;
                a.status = "Accepted";
                if (auto) {
                    for (String p : a.phones) {
                        later(1000, a, p.equals(phone) ? "Assigned" : "Revoked", p);
                    }
                    if (a.voice) {
                        later(3000, a, "CallAnswered", phone);
                        later(8000, a, "CallFinished", phone);
                    }
                }
            } else if ("Accepted".equals(status) && auto && !a.takenBy.equals(phone)) {
                later(1000, a, "Revoked", phone);
            } else if ("Rejected".equals(status) && phone.equals(a.takenBy)) {
                a.takenBy = null;
                a.takenByUser = null;
            }
        }
    }

    private void later(long millis, final Alarm a, final String status, final String phone) {
        timer.schedule(new TimerTask() {
            public void run() {
                sendStatus(a, status, phone);
            }
        }, millis);
    }

    // ---------------------------------------------------------------- alarms

    private synchronized Alarm alarm(String nr) {
        if (nr == null) {
            return alarms.isEmpty() ? null : alarms.get(alarms.size() - 1);
        }
        for (Alarm a : alarms) {
            if (a.nr.equals(nr)) {
                return a;
            }
        }
        return null;
    }

    public synchronized List<Alarm> getAlarms() {
        return new ArrayList<Alarm>(alarms);
    }

    private synchronized String sendPost(CentralConnection c, String dataXml) {
        String id = String.valueOf(nextPostId++);
        c.sendPost(id, dataXml);
        return id;
    }

    /**
     * Pushes an alarm for a person (key ID, alarm code or SSN) to every logged-in alarm phone.
     * Throws IllegalArgumentException for an unknown person or when no alarm phone is logged in.
     */
    public synchronized Alarm pushAlarm(String person, boolean voice, String message) {
        CentralData.Section p = data.person(person);
        if (p == null || p.get("alarmCode") == null) {
            throw new IllegalArgumentException("no person with alarm code: " + person);
        }
        List<String> phones = new ArrayList<String>();
        for (CentralConnection c : connections) {
            if (c.loggedIn && c.application.indexOf("Alarm") != -1 && !phones.contains(c.phone)) {
                phones.add(c.phone);
            }
        }
        if (phones.isEmpty()) {
            throw new IllegalArgumentException("no alarm phone is logged in");
        }
        Alarm a = new Alarm(String.valueOf(nextAlarmNr++), p.get("alarmCode"), p, voice);
        String xml = alarmXml(a, message != null ? message : p.get("alarmMessage", "Larm"));
        alarms.add(a);
        for (String phone : phones) {
            CentralConnection c = link(phone);
            a.phones.add(phone);
            sendPost(c, xml);
            log("alarm " + a.nr + " for " + p.fullName() + (voice ? " (voice)" : "") + " sent to " + c.who());
        }
        return a;
    }

    /** Pushes a status for an alarm (null nr: the last one) to the phone that took it, else to all it went to. */
    public synchronized void pushStatus(String status, String nr) {
        if (!STATUSES.contains(status)) {
            throw new IllegalArgumentException("status is one of " + STATUSES);
        }
        Alarm a = alarm(nr);
        if (a == null) {
            throw new IllegalArgumentException("no such alarm: " + (nr == null ? "none sent yet" : nr));
        }
        List<String> to = a.takenBy != null ? Arrays.asList(new String[] { a.takenBy }) : a.phones;
        for (String phone : to) {
            sendStatus(a, status, phone);
        }
    }

    private synchronized void sendStatus(Alarm a, String status, String phone) {
        CentralConnection c = link(phone);
        if (c == null) {
            log("alarm " + a.nr + " " + status + " not sent: phone " + phone + " is not connected");
            return;
        }
        if (phone.equals(a.takenBy)) {
            a.status = status;
        }
        sendPost(c, new Xml().open("AlarmStatus").tag("AlarmNr", a.nr).tag("AlarmCode", a.code)
                .tag("Status", status).close().toString());
        log("alarm " + a.nr + " status " + status + " sent to " + c.who());
    }

    /**
     * AlarmMessage: the person, the person's earlier alarms this run, the visits reported to this
     * central (done) and the planned visits still to come. Each list starts with AlarmCode.
     */
    private String alarmXml(Alarm a, String message) {
        CentralData.Section p = a.person;
        Xml x = new Xml().open("AlarmMessage").tag("AlarmNr", a.nr).tag("AlarmCode", a.code)
                .tag("AlarmTypeDescription", p.get("alarmType", "Trygghetslarm")).tag("Message", message)
                .tag("VoiceAlarm", a.voice ? "true" : "false");
        data.writePersonInfo(x, p);
        x.open("LatestAlarmList").tag("AlarmCode", a.code);
        int n = 0;
        for (int i = alarms.size() - 1; i >= 0 && n < 5; i--) {
            Alarm old = alarms.get(i);
            if (old != a && old.code.equals(a.code)) {
                x.open("LatestAlarm").tag("DateTime", CentralData.dateTime(old.time))
                        .tag("AlarmType", p.get("alarmType", "Trygghetslarm")).tag("AlarmReason", reason(old.reasonId));
                for (String action : old.actions) {
                    x.tag("Action", action);
                }
                data.writePersonnel(x, old.takenByUser != null ? data.find("user", old.takenByUser) : null);
                x.close();
                n++;
            }
        }
        x.close().open("LatestVisitList").tag("AlarmCode", a.code);
        n = 0;
        for (int i = posts.size() - 1; i >= 0 && n < 5; i--) {
            Received r = posts.get(i);
            if (r.type.equals("TaskMessage") && "36".equals(r.get("RegType")) && !r.resend && r.reply.equals("Ack")
                    && p.get("ssn", "").equals(r.get("PersonKey/SSN"))) {
                CentralData.Section v = data.find("visit", String.valueOf(r.get("VisitID")));
                x.open("Visit").tag("DateTime", CentralData.dateTime(r.eventTime()))
                        .tag("VisitName", v != null ? v.get("name", v.id) : "Besök").open("ActionList");
                for (String s : services(r.data)) {
                    x.tag("Action", s);
                }
                x.close();
                data.writePersonnel(x, r.user != null ? data.find("user", r.user) : null);
                x.close();
                n++;
            }
        }
        x.close().open("NextVisitList").tag("AlarmCode", a.code);
        Map<String, String> names = data.list("SERVICELIST");
        for (CentralData.Section v : data.visitsTo(p)) {
            Date start = data.date(v.get("start", "now"));
            if (start.after(new Date())) {
                x.open("Visit").tag("DateTime", CentralData.dateTime(start)).tag("VisitName", v.get("name", v.id))
                        .optional("Description", v.get("description")).open("ActionList");
                for (String id : v.list("services")) {
                    x.tag("Action", names.containsKey(id) ? names.get(id) : id);
                }
                x.close();
                data.writePersonnel(x, data.find("user", v.get("user", "")));
                x.close();
            }
        }
        return x.close().close().toString();
    }

    // ---------------------------------------------------------------- console

    private static final String HELP = "commands:\n"
            + "  alarm <person|alarmCode|ssn> [voice] [message...]   push an alarm to the alarm phones\n"
            + "  status <Assigned|Revoked|CallAnswered|CallFinished|CallFailed> [alarmNr]   push a status (last alarm by default)\n"
            + "  auto on|off                          assign the first taker (and finish a voice call) by itself\n"
            + "  down | up                            refuse connections / normal\n"
            + "  nack                                 answer the next post with Nack\n"
            + "  journal [n]                          the last n posts received (default 20)\n"
            + "  version <v> [url] | version off      RequiredAppVersion named in login replies";

    /** Runs one console command and returns what it prints. */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        String cmd = w[0];
        try {
            if (cmd.equals("") || cmd.equals("help")) {
                return HELP;
            } else if (cmd.equals("alarm") && w.length >= 2) {
                boolean voice = w.length >= 3 && w[2].equals("voice");
                int from = voice ? 3 : 2;
                String message = w.length > from ? line.trim().split("\\s+", from + 1)[from] : null;
                return "alarm " + pushAlarm(w[1], voice, message).nr + " sent";
            } else if (cmd.equals("status") && w.length >= 2) {
                pushStatus(w[1], w.length >= 3 ? w[2] : null);
                return "ok";
            } else if (cmd.equals("auto") && w.length == 2) {
                setAuto(w[1].equals("on"));
                return "auto " + (auto ? "on" : "off");
            } else if (cmd.equals("down")) {
                setDown(true);
                return "ok";
            } else if (cmd.equals("up")) {
                setDown(false);
                return "ok";
            } else if (cmd.equals("nack")) {
                nackNextPost();
                return "the next post gets Nack";
            } else if (cmd.equals("journal")) {
                List<Received> all = getPosts();
                int n = w.length >= 2 ? Integer.parseInt(w[1]) : 20;
                List<String> l = new ArrayList<String>();
                for (Received r : all.subList(Math.max(0, all.size() - n), all.size())) {
                    l.add(r.toString());
                }
                return l.isEmpty() ? "no posts yet" : join(l);
            } else if (cmd.equals("version") && w.length >= 2) {
                setRequiredVersion(w[1].equals("off") ? null : w[1], w.length >= 3 ? w[2] : null);
                String[] r = requiredVersion();
                return r[0] == null ? "no required version" : "required version " + r[0] + " at " + r[1];
            }
            return "unknown command; type help";
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }

    private static String join(List<String> l) {
        StringBuilder sb = new StringBuilder();
        for (String s : l) {
            sb.append(sb.length() > 0 ? "\n" : "").append(s);
        }
        return sb.toString();
    }

    void log(String s) {
        PrintStream o = out;
        if (o != null) {
            synchronized (o) {
                o.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + s);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        File journal = null;
        if (args.length == 2 && args[0].equals("-journal")) {
            journal = new File(args[1]);
        } else if (args.length != 0) {
            System.err.println("usage: dm80central.Dm80Central [-journal FILE]");
            System.exit(2);
        }
        Dm80Central central = new Dm80Central(CentralData.load(new File("stubs/dm80central/central.txt")), journal);
        central.start(10000, 10001);
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            System.out.println(central.command(line));
        }
        // No console input (started in the background): keep serving until killed.
        synchronized (central) {
            while (true) {
                central.wait();
            }
        }
    }
}
