/*
 * Asks for one firmware version and parses the reply, passing the Firmware element to
 * LockFirmwareXmlParser, which writes the image and its checksum into the given storage.
 */
package se.jalrizo.mobile.lock;

import org.xmlpull.v1.XmlPullParser;

import se.jalrizo.mobile.dm80.ListRequest;
import se.jalrizo.mobile.dm80.data.SttXmlParser;

public class LockFirmwareListRequest extends ListRequest {
	private LockFirmwareStorage lockFirmwareStorage;

	public LockFirmwareListRequest(String version, LockFirmwareStorage lockFirmwareStorage) {
		super("Firmware", "FirmwareVersion", version);
		this.lockFirmwareStorage = lockFirmwareStorage;
	}

	public void parseDataResponse(SttXmlParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, "DataResponse");
		// Moves onto the Firmware start tag, which LockFirmwareXmlParser requires.
		parser.nextTag();
		LockFirmwareXmlParser lockFirmwareXmlParser = new LockFirmwareXmlParser(lockFirmwareStorage);
		lockFirmwareXmlParser.parse(parser);

		// next() steps one event past the Firmware end tag, and the DataResponse end tag must come
		// directly after it.
		parser.next();
		parser.require(XmlPullParser.END_TAG, "DataResponse");
	}
}
