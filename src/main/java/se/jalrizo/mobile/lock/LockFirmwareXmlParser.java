/*
 * Streams one Firmware element into storage. The Version child opens an output stream keyed by
 * that version, the Data bytes are copied into it, and the Checksum is stored under the same key
 * before the stream is closed.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;

import se.jalrizo.mobile.dm80.data.SttXmlParser;

public class LockFirmwareXmlParser {

	LockFirmwareStorage lockFirmwareStorage;

	public LockFirmwareXmlParser(LockFirmwareStorage lockFirmwareStorage) {
		this.lockFirmwareStorage = lockFirmwareStorage;
	}

	public void parse(SttXmlParser parser) throws IOException {
		OutputStream os = null;
		String version = null;
		int length = 0;
		int checksum = 0;
		parser.require(XmlPullParser.START_TAG, "Firmware");
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("Version".equals(name)) {
				version = parser.readText();
				// Version must come before Data, because Data writes into this stream.
				os = lockFirmwareStorage.getLockFirmwareOutputStream(version);
			} else if ("DataLength".equals(name)) {
				// DataLength must also come before Data, because it tells readBytes how many bytes
				// to copy.
				length = Integer.parseInt(parser.readText());
			} else if ("DecodedDataLength".equals(name)) {
				Integer.parseInt(parser.readText());
			} else if ("Data".equals(name)) {
				parser.readBytes(os, length);
				parser.next();
			} else if ("Checksum".equals(name)) {
				checksum = Integer.parseInt(parser.readText());
			} else {
				parser.skipTag();
			}
		}
		parser.require(XmlPullParser.END_TAG, "Firmware");
		// If there is no Checksum child, the stored checksum is 0.
		lockFirmwareStorage.storeChecksum(version, checksum);
		os.close();
	}
}
