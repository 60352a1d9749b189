package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.dm80.data.SttXmlParser;
import se.jalrizo.mobile.util.XmlWriter;

/**
 * Represents a "Request" object.
 */
public abstract class Request extends OutgoingMessage {
	
	/**
	 * Writes the data to the XmlWriter
	 */
	public abstract void writeData(XmlWriter xw);

	/**
	 * Creates and return the string representation of the request object
	 */
	public String getMsg() {
		// The same envelope as Post but with a Request root; the endTag calls close Data, then
		// Request.
		XmlWriter xw = new XmlWriter("Request");
		writeHeader(xw);
		xw.startTag("Data");
		writeData(xw);
		xw.endTag();
		xw.endTag();
		return xw.toString();
	}

	public abstract void parseResponse(SttXmlParser parser) throws Exception;

	/**
	 * Callback - method called when the server has given some
	 * response data. Not used by default.
	 * 
	 * @param responseData
	 */
	public void onResponse(Object responseData) {}

	/**
	 * Callback - method called when a response without data has been parsed.
	 * Not used by default.
	 */
	public void onResponse() {
		
	}
}
