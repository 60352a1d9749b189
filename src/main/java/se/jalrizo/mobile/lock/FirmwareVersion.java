package se.jalrizo.mobile.lock;

import java.util.Vector;

/**
 * One firmware version of one lock target (a part of the lock that has its own firmware), written
 * "target:version", e.g. "MAIN:2.1". The text is kept as given, so toString gives back exactly the
 * parsed string. Text without a colon has the empty target.
 */
public class FirmwareVersion {
	private static final char TARGET_SEPARATOR = ':';
	private static final String LIST_SEPARATORS = ";, \t\r\n";

	private String text;
	private String target;

	private FirmwareVersion(String text, String target) {
		this.text = text;
		this.target = target;
	}

	public static FirmwareVersion parse(String text) {
		int i = text.indexOf(TARGET_SEPARATOR);
		// The target is the text before the first colon: "MAIN:2.1" gives "MAIN", while ":2.1" and
		// "2.1" give "". Null text throws.
		return new FirmwareVersion(text, i < 0 ? "" : text.substring(0, i));
	}

	/**
	 * Parses a list of versions, one per target, separated by ';', ',' or white space. Null or
	 * empty text gives an empty array.
	 */
	public static FirmwareVersion[] parseMultiple(String text) {
		Vector versions = new Vector();
		if (text != null) {
			int start = -1;
			// i runs one past the end, which counts as a separator, so the last version is added
			// too.
			for (int i = 0; i <= text.length(); i++) {
				boolean isSeparator = i == text.length() || LIST_SEPARATORS.indexOf(text.charAt(i)) >= 0;
				if (isSeparator) {
					// Runs of separators add nothing: "A:1;; B:2" gives two versions.
					if (start >= 0) {
						versions.addElement(parse(text.substring(start, i)));
						start = -1;
					}
				} else if (start < 0) {
					start = i;
				}
			}
		}
		FirmwareVersion[] result = new FirmwareVersion[versions.size()];
		versions.copyInto(result);
		return result;
	}

	public String getTarget() {
		return target;
	}

	public boolean equals(Object o) {
		return (o instanceof FirmwareVersion) && text.equals(((FirmwareVersion) o).text);
	}

	public String toString() {
		return text;
	}
}
