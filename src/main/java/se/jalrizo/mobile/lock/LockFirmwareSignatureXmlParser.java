/*
 * Reads one FirmwareSignature element and stores its decoded signature under its device address
 * and firmware version.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;

import se.jalrizo.mobile.dm80.data.SttXmlParser;
import se.jalrizo.mobile.util.Base64;

public class LockFirmwareSignatureXmlParser {

	LockFirmwareSignatureStorage lockFirmwareSignatureStorage;

	public LockFirmwareSignatureXmlParser(LockFirmwareSignatureStorage lockFirmwareSignatureStorage) {
		this.lockFirmwareSignatureStorage = lockFirmwareSignatureStorage;
	}

	public void parse(SttXmlParser parser) throws IOException {
		String deviceAddress = null;
		String firmwareVersion = null;
		byte[] signature = null;
		parser.require(XmlPullParser.START_TAG, "FirmwareSignature");
		// Children may come in any order. Unrecognised ones are skipped, and a repeated child
		// overwrites the value read before it.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			String name = parser.getName();
			if ("DeviceAddress".equals(name)) {
				deviceAddress = parser.readText();
			} else if ("Signature".equals(name)) {
				String base64Encoded = parser.readText();
				// The Signature text is Base64 and is kept as decoded bytes.
				signature = Base64.decode(base64Encoded);
			} else if ("FirmwareVersion".equals(name)) {
				firmwareVersion = parser.readText();
			} else {
				parser.skipTag();
			}
		}

		// DeviceAddress and FirmwareVersion must both be present; if either is missing, an
		// IOException is thrown and nothing is stored.
		if (deviceAddress == null) {
			throw new IOException("Missing DeviceAddress in FirmwareSignature.");
		}
		if (firmwareVersion == null) {
			throw new IOException("Missing FirmwareVersion in FirmwareSignature.");
		}

		// Storing before require(END_TAG) means a signature is kept even if the end tag check then
		// fails.
		lockFirmwareSignatureStorage.storeSignature(deviceAddress, FirmwareVersion.parse(firmwareVersion), signature);
		parser.require(XmlPullParser.END_TAG, "FirmwareSignature");
	}

}
