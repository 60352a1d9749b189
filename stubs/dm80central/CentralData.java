/*
 * Stand-in for the DM80 alarm/visit central: the central's register (users, teams, persons with
 * their locks, planned visits, lists, lock firmware) read from one plain text file, and the XML
 * pieces the central answers with, in the element order the phone's SttXmlParser reads them.
 */
package dm80central;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * File format: "# comment" lines and blank lines are skipped; "[type id]" starts a section; the
 * lines after it are "key = value". A key given twice in one section continues its value (used to
 * split long Base64 over several lines). Times are "now", "+30m", "-2h", "+365d" (from the moment
 * the file was read), "HH:mm" (today), "yyyy-MM-dd" or "yyyy-MM-ddTHH:mm:ss".
 */
public class CentralData {

    public static class Section {
        public final String type;
        public final String id;
        final Map<String, String> values = new LinkedHashMap<String, String>();

        Section(String type, String id) {
            this.type = type;
            this.id = id;
        }

        /** The value, or null when the key is missing or empty. */
        public String get(String key) {
            String v = values.get(key);
            return v == null || v.length() == 0 ? null : v;
        }

        public String get(String key, String def) {
            String v = get(key);
            return v == null ? def : v;
        }

        /** A comma or space separated value as a list. */
        public List<String> list(String key) {
            List<String> l = new ArrayList<String>();
            String v = get(key);
            if (v != null) {
                for (String s : v.split("[,\\s]+")) {
                    if (s.length() > 0) {
                        l.add(s);
                    }
                }
            }
            return l;
        }

        public String fullName() {
            return (get("firstName", "") + " " + get("lastName", "")).trim();
        }
    }

    /** One LockInfo of a person: the person's "lock.N.*" keys. */
    public static class LockEntry {
        public final Section person;
        public final String prefix;

        LockEntry(Section person, String prefix) {
            this.person = person;
            this.prefix = prefix;
        }

        public String get(String key) {
            return person.get(prefix + key);
        }
    }

    private static final String DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

    public final File file;

    /** Relative times in the file count from this moment. */
    public final Date base;

    private final List<Section> sections = new ArrayList<Section>();

    private CentralData(File file) {
        this.file = file;
        this.base = new Date();
    }

    public static CentralData load(File file) throws IOException {
        CentralData d = new CentralData(file);
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        try {
            Section cur = null;
            String line;
            int no = 0;
            while ((line = r.readLine()) != null) {
                no++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (line.startsWith("[") && line.endsWith("]")) {
                    String[] head = line.substring(1, line.length() - 1).trim().split("\\s+", 2);
                    cur = new Section(head[0], head.length > 1 ? head[1] : "");
                    d.sections.add(cur);
                    continue;
                }
                int eq = line.indexOf('=');
                if (cur == null || eq < 1) {
                    throw new IOException(file + ":" + no + ": expected [section] or key = value");
                }
                String key = line.substring(0, eq).trim();
                String value = line.substring(eq + 1).trim();
                String old = cur.values.get(key);
                cur.values.put(key, old == null ? value : old + value);
            }
        } finally {
            r.close();
        }
        d.check();
        return d;
    }

    /** Reads every time and key once, so a slip in the file shows at start and not mid-session. */
    private void check() throws IOException {
        try {
            for (Section s : sections) {
                date(s.get("start"));
                for (LockEntry l : locks(s)) {
                    date(l.get("validFrom"));
                    date(l.get("validUntil"));
                    decode(l.get("key"));
                }
                if (s.type.equals("firmware")) {
                    image(s);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException(file + ": " + e.getMessage());
        }
    }

    public List<Section> all(String type) {
        List<Section> l = new ArrayList<Section>();
        for (Section s : sections) {
            if (s.type.equals(type)) {
                l.add(s);
            }
        }
        return l;
    }

    public Section find(String type, String id) {
        for (Section s : all(type)) {
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    public Section settings() {
        Section s = find("settings", "");
        return s != null ? s : new Section("settings", "");
    }

    /** A login setting: the user's own value, else the [settings] value. */
    public String setting(Section user, String key) {
        String v = user != null ? user.get(key) : null;
        return v != null ? v : settings().get(key);
    }

    public Section userByPersonnelId(String personnelId) {
        for (Section u : all("user")) {
            if (u.id.equals(personnelId) || personnelId.equals(u.get("personnelId"))) {
                return u;
            }
        }
        return null;
    }

    /** A person by its key ID, alarm code or SSN. */
    public Section person(String key) {
        for (Section p : all("person")) {
            if (p.id.equals(key) || key.equals(p.get("alarmCode")) || key.equals(p.get("ssn"))) {
                return p;
            }
        }
        return null;
    }

    public List<LockEntry> locks(Section person) {
        List<LockEntry> l = new ArrayList<LockEntry>();
        List<String> seen = new ArrayList<String>();
        for (String key : person.values.keySet()) {
            if (key.startsWith("lock.") && key.indexOf('.', 5) > 5) {
                String prefix = key.substring(0, key.indexOf('.', 5) + 1);
                if (!seen.contains(prefix)) {
                    seen.add(prefix);
                    l.add(new LockEntry(person, prefix));
                }
            }
        }
        return l;
    }

    public LockEntry lock(String address) {
        for (Section p : all("person")) {
            for (LockEntry l : locks(p)) {
                if (address.equalsIgnoreCase(l.get("address"))) {
                    return l;
                }
            }
        }
        return null;
    }

    /**
     * Records a firmware version ("target:version") as installed on a lock: it takes the place of
     * the installed version of the same target, so the lock's next LockInfo names it.
     */
    public void setInstalled(String address, String version) {
        LockEntry l = address != null && version != null ? lock(address) : null;
        if (l == null) {
            return;
        }
        String target = version.substring(0, version.indexOf(':') + 1);
        List<String> installed = new ArrayList<String>();
        for (String v : l.get("installed") == null ? new String[0] : l.get("installed").split(";")) {
            installed.add(v.trim().startsWith(target) ? version : v.trim());
        }
        if (!installed.contains(version)) {
            installed.add(version);
        }
        l.person.values.put(l.prefix + "installed", String.join(";", installed));
    }

    /** The category's items in file order, id to text. */
    public Map<String, String> list(String category) {
        Section s = find("list", category);
        return s != null ? s.values : new LinkedHashMap<String, String>();
    }

    // ---------------------------------------------------------------- times and bytes

    public Date date(String expr) {
        if (expr == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        try {
            if (expr.equals("now")) {
                return base;
            }
            if (expr.matches("[+-]\\d+[mhd]")) {
                int n = Integer.parseInt(expr.substring(expr.charAt(0) == '+' ? 1 : 0, expr.length() - 1));
                char unit = expr.charAt(expr.length() - 1);
                c.add(unit == 'm' ? Calendar.MINUTE : unit == 'h' ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, n);
                return c.getTime();
            }
            if (expr.matches("\\d{1,2}:\\d{2}")) {
                String[] hm = expr.split(":");
                c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                return c.getTime();
            }
            if (expr.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd").parse(expr);
            }
            if (expr.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}")) {
                return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(expr);
            }
            return new SimpleDateFormat(DATE_TIME).parse(expr);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("bad time: " + expr);
        }
    }

    public static String dateTime(Date d) {
        return d == null ? null : new SimpleDateFormat(DATE_TIME).format(d);
    }

    public static Date parseDateTime(String s) {
        try {
            return new SimpleDateFormat(DATE_TIME).parse(s);
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] decode(String base64) {
        return base64 == null ? null : Base64.getMimeDecoder().decode(base64);
    }

    public byte[] image(Section firmware) {
        byte[] b = decode(firmware.get("data"));
        if (b == null) {
            throw new IllegalArgumentException("firmware " + firmware.id + " has no data");
        }
        return b;
    }

    /** The firmware's checksum: its "checksum" value, else the sum of its bytes (unsigned). */
    public int checksum(Section firmware) {
        String c = firmware.get("checksum");
        if (c != null) {
            return Integer.parseInt(c);
        }
        int sum = 0;
        for (byte b : image(firmware)) {
            sum += b & 0xff;
        }
        return sum;
    }

    /**
     * The 16-byte signature of a firmware for one lock: "signature.ADDRESS" in the firmware's
     * section, else MD2 of the address text followed by the image.
     */
    public byte[] signature(Section firmware, String address) {
        String s = firmware.get("signature." + address);
        if (s != null) {
            return decode(s);
        }
        try {
            MessageDigest md2 = MessageDigest.getInstance("MD2");
            md2.update(address.getBytes("US-ASCII"));
            return md2.digest(image(firmware));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- XML pieces

    /** TESList: Value (the category) first, then the items. */
    public void writeTesList(Xml x, String category) {
        x.open("TESList").tag("Value", category);
        for (Map.Entry<String, String> e : list(category).entrySet()) {
            x.open("Item").tag("ID", e.getKey()).tag("Text", e.getValue()).close();
        }
        x.close();
    }

    /** TeamList: PersonnelID first, then the user's teams (all teams when the user names none). */
    public int writeTeamList(Xml x, String personnelId) {
        Section u = userByPersonnelId(personnelId);
        List<String> ids = u != null ? u.list("teams") : new ArrayList<String>();
        x.open("TeamList").tag("PersonnelID", personnelId);
        int n = 0;
        for (Section t : all("team")) {
            if (ids.isEmpty() || ids.contains(t.id)) {
                x.open("Team").tag("TeamID", t.id).tag("Name", t.get("name", t.id)).close();
                n++;
            }
        }
        x.close();
        return n;
    }

    public void writePersonnel(Xml x, Section user) {
        x.open("Personnel");
        if (user != null) {
            x.tag("FirstName", user.get("firstName", user.id)).tag("LastName", user.get("lastName", ""))
                    .tag("MobilePhone", user.list("phone").isEmpty() ? "" : user.list("phone").get(0));
        }
        x.close();
    }

    /** Visits and activities of one user, by start time. */
    public List<Section> schedule(Section user, boolean activities) {
        List<Section> l = new ArrayList<Section>();
        for (Section s : sections) {
            if ((s.type.equals("visit") || activities && s.type.equals("activity"))
                    && user.id.equals(s.get("user"))) {
                l.add(s);
            }
        }
        sortByStart(l);
        return l;
    }

    private void sortByStart(List<Section> l) {
        Collections.sort(l, new Comparator<Section>() {
            public int compare(Section a, Section b) {
                return date(a.get("start", "now")).compareTo(date(b.get("start", "now")));
            }
        });
    }

    /** All visits to one person, by start time. */
    public List<Section> visitsTo(Section person) {
        List<Section> l = new ArrayList<Section>();
        for (Section s : all("visit")) {
            if (person.id.equals(s.get("person"))) {
                l.add(s);
            }
        }
        sortByStart(l);
        return l;
    }

    /** PersonnelSchedule: Personnel always first, then ScheduleVisit and PersonnelActivity. */
    public int writeSchedule(Xml x, String personnelId) {
        Section u = userByPersonnelId(personnelId);
        x.open("PersonnelSchedule");
        writePersonnel(x, u);
        int n = 0;
        if (u != null) {
            for (Section s : schedule(u, true)) {
                if (s.type.equals("visit")) {
                    writeScheduleVisit(x, s);
                } else {
                    x.open("PersonnelActivity").tag("ActivityName", s.get("name", s.id))
                            .optional("Description", s.get("description"))
                            .tag("StartDateTime", dateTime(date(s.get("start", "now"))))
                            .tag("Duration", s.get("duration", "30")).close();
                }
                n++;
            }
        }
        x.close();
        return n;
    }

    private void writeScheduleVisit(Xml x, Section v) {
        Date start = date(v.get("start", "now"));
        x.open("ScheduleVisit").tag("VisitID", v.id).tag("VisitName", v.get("name", v.id))
                .optional("Description", v.get("description"))
                .tag("StartDateTime", dateTime(start)).tag("Duration", v.get("duration", "30"));
        Section person = find("person", v.get("person", ""));
        if (person != null) {
            writePersonInfo(x, person);
            for (Section next : visitsTo(person)) {
                Date t = date(next.get("start", "now"));
                if (t.after(start)) {
                    Section by = find("user", next.get("user", ""));
                    x.open("NextPlannedVisit").tag("DateTime", dateTime(t))
                            .tag("VisitName", next.get("name", next.id))
                            .tag("Personnel", by != null ? by.fullName() : "").close();
                    break;
                }
            }
        }
        x.open("ServiceList");
        Map<String, String> services = list("SERVICELIST");
        for (String id : v.list("services")) {
            x.open("Service").tag("Type", "Planned").tag("ServiceID", id)
                    .tag("ServiceName", services.containsKey(id) ? services.get(id) : id).close();
        }
        x.close().close();
    }

    public void writePersonInfo(Xml x, Section p) {
        x.open("PersonInfo").tag("FirstName", p.get("firstName", "")).tag("LastName", p.get("lastName", ""))
                .optional("Address", p.get("address")).optional("ZipCode", p.get("zipCode"))
                .optional("City", p.get("city")).optional("DoorCode", p.get("doorCode"))
                .optional("KeyInfo", p.get("keyInfo")).optional("PhoneNo", p.get("phone"))
                .optional("HealthInformation", p.get("health")).optional("RouteDescription", p.get("route"))
                .optional("RFID", p.get("rfid"));
        x.open("PersonKey").optional("AlarmCode", p.get("alarmCode")).optional("SSN", p.get("ssn"))
                .optional("KeyType", p.get("keyType")).tag("ID", p.id).close();
        x.tag("HasPhoniroLock", p.get("phoniroLock", "false"));
        List<LockEntry> locks = locks(p);
        if (!locks.isEmpty()) {
            x.open("Locks");
            for (LockEntry l : locks) {
                x.open("LockInfo").optional("DeviceName", l.get("name")).optional("DeviceType", l.get("type"));
                x.open("TBDN").optional("TBDNK", l.get("key"))
                        .optional("ValidFrom", dateTime(date(l.get("validFrom"))))
                        .optional("ValidUntil", dateTime(date(l.get("validUntil"))))
                        .tag("Address", l.get("address")).close();
                if (l.get("installed") != null || l.get("recommended") != null) {
                    x.open("FirmwareVersion").optional("Installed", l.get("installed"))
                            .optional("Recommended", l.get("recommended")).close();
                }
                x.close();
            }
            x.close();
        }
        x.close();
    }

    /** PersonInfoList of one team's persons (a person naming no team is in every team). */
    public int writePersonInfoList(Xml x, String teamId) {
        x.open("PersonInfoList");
        int n = 0;
        for (Section p : all("person")) {
            List<String> teams = p.list("teams");
            if (teams.isEmpty() || teams.contains(teamId)) {
                writePersonInfo(x, p);
                n++;
            }
        }
        x.close();
        return n;
    }

    /** Firmware, with the Base64 text's own length in DataLength; false for an unknown version. */
    public boolean writeFirmware(Xml x, String version) {
        Section f = find("firmware", version);
        if (f == null) {
            return false;
        }
        byte[] image = image(f);
        String data = Base64.getEncoder().encodeToString(image);
        x.open("Firmware").tag("Version", f.id).tag("DataLength", String.valueOf(data.length()))
                .tag("DecodedDataLength", String.valueOf(image.length)).tag("Data", data)
                .tag("Checksum", String.valueOf(checksum(f))).close();
        return true;
    }

    /** A FirmwareSignature for "address,version" when both the lock and the firmware are known. */
    public boolean writeSignature(Xml x, String addressAndVersion) {
        int comma = addressAndVersion.indexOf(',');
        if (comma < 0) {
            return false;
        }
        String address = addressAndVersion.substring(0, comma);
        String version = addressAndVersion.substring(comma + 1);
        LockEntry l = lock(address);
        Section f = find("firmware", version);
        if (l == null || f == null) {
            return false;
        }
        x.open("FirmwareSignature").tag("DeviceAddress", address).tag("FirmwareVersion", version)
                .tag("Signature", Base64.getEncoder().encodeToString(signature(f, address))).close();
        return true;
    }
}
