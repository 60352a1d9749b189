/*
 * Keeps a bounded in-memory log of time-stamped text entries and also prints each entry to
 * standard output. The entries form a doubly linked list: firstEntry is the newest and lastEntry
 * the oldest, and once the capacity is passed the oldest entry is dropped. Static helpers write to
 * a lazily created shared log of 50 entries, and addCompressedBuffer prints gzip data to the
 * console when extra debugging is on.
 */
package se.jalrizo.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.GZIPInputStream;
import se.jalrizo.mobile.util.StringUtil;

public class EventLog {

	/**
	 * Only addCompressedBuffer checks this.
	 */
	static boolean extraDebuggingEnabled = false;

	static EventLog eventLog = null;

	static boolean loggingEnabled = true;

	/**
	 * nextEntry links lead from newer to older entries, and prevEntry links lead back toward the
	 * newest.
	 */
	Entry firstEntry, lastEntry;

	int entryCount = 0;

	int maxEntryCount;

	public static void enableExtraDebugging(boolean enabled) {
		extraDebuggingEnabled = enabled;
	}

	/**
	 * Lazy creation with a capacity of 50; this method is not synchronized.
	 */
	public static EventLog getInstance() {
		if (eventLog == null) {
			eventLog = new EventLog(50);
		}
		return eventLog;
	}

	public static void addError(String msg, Throwable e) {
		if (e != null) {
			// The stack trace is printed even when logging is disabled.
			e.printStackTrace();
		}
		if (loggingEnabled) {
			getInstance().addLogEntry(msg);
			if (e != null) {
				// The exception becomes a second entry holding its class name from StringUtil and
				// its message.
				getInstance().addLogEntry(formatException(e));
			}
		}
	}

	private static String formatException(Throwable throwable) {
		StringBuffer buf = new StringBuffer();
		buf.append(StringUtil.getClassName(throwable.getClass()));
		if (throwable.getMessage() != null) {
			buf.append(": ");
			buf.append(throwable.getMessage());
		}
		return buf.toString();
	}

	public static void add(String msg) {
		if (loggingEnabled) {
			getInstance().addLogEntry(msg);
		}
	}

	public EventLog(int maxEntryCount) {
		entryCount = 0;
		this.maxEntryCount = maxEntryCount;
	}

	public synchronized void addLogEntry(String text) {
		if (loggingEnabled) {
			StringBuffer buf = new StringBuffer(CalendarUtil.getTimeString());
			buf.append(": ");
			buf.append(text);
			String str = buf.toString();
			System.out.println(str);
			// The count is raised first, so the check below includes the new entry; with a limit
			// of 50, the 51st add unlinks the oldest entry, which leaves 50.
			entryCount++;
			if (lastEntry == null) {
				// The first entry is both the newest and the oldest.
				lastEntry = firstEntry = new Entry(null, null, str);
			} else {
				if (entryCount > maxEntryCount) {
					entryCount--;
					lastEntry.prevEntry.nextEntry = null;
					lastEntry = lastEntry.prevEntry;
				}
				// The new entry is linked in front of the old newest entry, and the Entry
				// constructor sets the back link.
				firstEntry = new Entry(firstEntry, null, str);
			}
		}
	}

	/**
	 * Returns events in natural order (oldest event first).
	 */
	public synchronized Vector getEntryStrings() {
		Vector v = new Vector(entryCount);
		Entry entry = lastEntry;
		// The walk starts at the oldest entry and follows prevEntry toward the newest.
		while (entry != null) {
			v.addElement(entry.str);
			entry = entry.prevEntry;
		}
		return v;
	}

	/**
	 * Returns events in reverse time order (latest event first).
	 */
	public synchronized Vector getEntryStringsReversed() {
		Vector v = new Vector(entryCount);
		Entry entry = firstEntry;
		while (entry != null) {
			v.addElement(entry.str);
			entry = entry.nextEntry;
		}
		return v;
	}

	public synchronized String toString() {
		// Entries are joined oldest first with HTML line breaks.
		return StringUtil.join(getEntryStrings(), "<br/>");
	}

	public static void addCompressedBuffer(byte[] b) {
		if (!extraDebuggingEnabled) {
			return;
		}
		try {
			// The bytes are read as gzip and decoded as UTF-8 in 500-character chunks, then
			// printed only; nothing goes into the log unless reading fails.
			InputStreamReader rd = new InputStreamReader(new GZIPInputStream(
					new ByteArrayInputStream(b)), "UTF-8");
			System.out.println("Uncompressed stream data:");
			char[] c = new char[500];
			int i = 0;
			while ((i = rd.read(c)) != -1) {
				System.out.print(new String(c, 0, i));
			}
			rd.close();
		} catch (IOException e) {
			EventLog.addError("Failed uncompressing stream.", e);
		}
	}

	class Entry {

		Entry nextEntry, prevEntry;

		String str;

		Entry(Entry nextEntry, Entry prevEntry, String str) {
			this.nextEntry = nextEntry;
			this.prevEntry = prevEntry;
			this.str = str;
			// Each neighbour passed in is pointed back at the new entry, so one constructor call
			// splices it into the list.
			if (nextEntry != null) {
				nextEntry.prevEntry = this;
			}
			if (prevEntry != null) {
				prevEntry.nextEntry = this;
			}
		}

	}

}
