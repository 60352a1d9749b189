/*
 * Builds a request for firmware signatures and stores the ones that come back. writeData goes
 * through each new recommended version and each lock address that needs it. It writes one Request
 * only for a pair with no stored signature, and each pair only once. parseDataResponse passes
 * every child of DataResponse to LockFirmwareSignatureXmlParser, which stores it.
 */
package se.jalrizo.mobile.lock;

import java.util.Enumeration;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;

import se.jalrizo.mobile.dm80.TesDataRequest;
import se.jalrizo.mobile.dm80.data.SttXmlParser;
import se.jalrizo.mobile.util.XmlWriter;

public class LockFirmwareSignatureListRequest extends TesDataRequest {
	private LockFirmwareSignatureStorage signatureStorage;
	private LockStorage lockStorage;

	public LockFirmwareSignatureListRequest(LockStorage lockStorage, LockFirmwareSignatureStorage signatureStorage) {
		this.signatureStorage = signatureStorage;
		this.lockStorage = lockStorage;
	}

	public void parseDataResponse(SttXmlParser parser) throws Exception {
		parser.require(XmlPullParser.START_TAG, "DataResponse");
		LockFirmwareSignatureXmlParser signatureXmlParser = new LockFirmwareSignatureXmlParser(signatureStorage);
		// Loops until nextTag reaches something other than a start tag, which must then be the
		// DataResponse end tag; an empty response stores nothing.
		while (parser.nextTag() == XmlPullParser.START_TAG) {
			signatureXmlParser.parse(parser);
		}
		parser.require(XmlPullParser.END_TAG, "DataResponse");
	}

	public void writeData(XmlWriter xmlWriter) {
		xmlWriter.startTag("RequestData").startTag("RequestList");

		Vector requestCombinations = new Vector();
		Enumeration newFirmwareVersions = lockStorage.getNewRecommendedVersions();
		while (newFirmwareVersions.hasMoreElements()) {
			String firmwareVersion = (String) newFirmwareVersions.nextElement();
			Enumeration deviceAddresses = lockStorage.getLockAddressesThatNeedUpdateByVersion(firmwareVersion);
			while (deviceAddresses.hasMoreElements()) {
				String deviceAddress = (String) deviceAddresses.nextElement();
				if (signatureStorage.containsSignature(deviceAddress, FirmwareVersion.parse(firmwareVersion))) {
					continue;
				}
				// Address A and version V give the Value "A,V", in the same order as the Key text
				// "DeviceAddress,FirmwareVersion".
				String key = deviceAddress + ',' + firmwareVersion;
				// Skips a pair that has already been written, so an address listed twice for one
				// version yields a single Request.
				if (requestCombinations.contains(key)) {
					continue;
				}
				requestCombinations.addElement(key);
				xmlWriter.startTag("Request");
				xmlWriter.addTag("Type", "FirmwareSignature");
				xmlWriter.addTag("Key", "DeviceAddress,FirmwareVersion");
				xmlWriter.addTag("Value", key);
				xmlWriter.endTag();
			}
		}

		// Closes RequestList and then RequestData.
		xmlWriter.endTag().endTag();
	}
}
