/*
 * Holds one lock log record: its date, an address, a numeric event type and an extra value that
 * LogEntryFormatter uses to refine types 7 and 8.
 */
package se.jalrizo.mobile.lock;

import java.util.Date;

public class LogEntry {
    private Date date;
    private String address;
    private int eventType;
    private int other;

    public LogEntry(Date date, String address, int eventType, int other) {
        this.date = date;
        this.address = address;
        this.eventType = eventType;
        this.other = other;
    }

    public Date date() {
        return date;
    }

    public String address() {
        return address;
    }

    public int eventType() {
        return eventType;
    }

    public int other() {
        return other;
    }
}
