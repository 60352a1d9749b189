/*
 * Batches several list requests into one message, writing each as a Request element with its Type,
 * Key and Value inside RequestData and RequestList.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.util.XmlWriter;

/**
 * Represents a "MultiListRequest" object.
 */
public class MultiListRequest extends TesDataRequest {
	ListRequest[] listRequests;
	
	public MultiListRequest(ListRequest[] listRequests) {
		this.listRequests = listRequests;
	}
	
	public void writeData(XmlWriter xw) {
		// Write the data tags
		xw.startTag("RequestData").startTag("RequestList");
		for (int i = 0; i < listRequests.length; i++) {
			ListRequest r = listRequests[i];
			xw.startTag("Request");
			xw.addTag("Type", r.type);
			xw.addTag("Key", r.key);
			xw.addTag("Value", r.value);
			xw.endTag();
		}
		// Closes RequestList, then RequestData.
		xw.endTag().endTag();
	}
}
