package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.dm80.Post;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.XmlWriter;

/**
 * Tells TES how a firmware upgrade of a lock went, with the lock's log as read before the upgrade.
 * The version is empty when the upgrade failed before any version was tried.
 */
public class FirmwareUpgradeReport extends Post {
	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	private FirmwareVersion version;
	private Lock lock;
	private boolean success;
	private LogEntry[] logEntries;

	public FirmwareUpgradeReport(FirmwareVersion version, Lock lock, boolean success, LogEntry[] logEntries) {
		this.version = version;
		this.lock = lock;
		this.success = success;
		this.logEntries = logEntries;
	}

	public void writeData(XmlWriter writer) {
		// One formatter is used for every entry of the log.
		LogEntryFormatter formatter = new LogEntryFormatter();
		writer.startTag("FirmwareUpgradeReport");
		writer.addTag("DeviceAddress", lock.getLockAddress());
		writer.addTag("FirmwareVersion", version == null ? "" : version.toString());
		writer.addTag("Success", success ? "true" : "false");
		writer.addTag("PersonnelGuid", Session.get().getPersonnelId());
		writer.startTag("LockLog");
		// logEntries must not be null; an empty array gives an empty LockLog element.
		for (int i = 0; i < logEntries.length; i++) {
			LogEntry entry = logEntries[i];
			writer.startTag("LogEntry");
			writer.addTag("DateTime", CalendarUtil.getDateTimeString(entry.date()));
			// The lock sends the address as 6 raw bytes; it is written as 12 hex digits.
			writer.addTag("Address", toHex(entry.address()));
			writer.addTag("EventType", String.valueOf(entry.eventType()));
			writer.addTag("Other", String.valueOf(entry.other()));
			writer.addTag("Text", formatter.format(entry));
			// Closes LogEntry; the two endTag calls after the loop close LockLog and then
			// FirmwareUpgradeReport.
			writer.endTag();
		}
		writer.endTag();
		writer.endTag();
	}

	private static String toHex(String rawBytes) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rawBytes.length(); i++) {
			// Each char carries one byte; & 0xFF drops anything above it, so the chars 0x01 and
			// 0xAB give "01AB".
			int b = rawBytes.charAt(i) & 0xFF;
			sb.append(HEX_CHARS[b >> 4]).append(HEX_CHARS[b & 0x0F]);
		}
		return sb.toString();
	}
}
