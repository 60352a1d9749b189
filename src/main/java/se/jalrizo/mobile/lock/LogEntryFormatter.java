/*
 * Turns a log entry into one line: the formatted date and time, a space, then a fixed English text
 * for its event type.
 */
package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.util.CalendarUtil;

public class LogEntryFormatter {
	public String format(LogEntry entry) {
		StringBuffer sb = new StringBuffer();
		sb.append(CalendarUtil.getFormattedDateTime(entry.date()));
		sb.append(' ');
		sb.append(eventTypeText(entry));
		return sb.toString();
	}

	private Object eventTypeText(LogEntry entry) {
		switch (entry.eventType()) {
			case 1: return "Lock OK";
			case 2: return "Unlock OK";
			case 3: return "Battery status changed";
			case 4: return "Failed login";
			case 5: return "RTC not initialized";
			case 6: return "Set Date/Time";
			// Types 7 and 8 use the entry's other value to name the part that failed, and any
			// other value gives the general text.
			case 7:
				if (entry.other() == 1) {
					return "RTC failed";
				}
				if (entry.other() == 2) {
					return "CAP failed";
				}
				return "HW failed";
			case 8:
				if (entry.other() == 1) {
					return "Lock FAILED";
				}
				if (entry.other() == 2) {
					return "Unlock FAILED";
				}
				return "Operation failed";
			default:
				return "Unknown log event";
		}
	}
}
