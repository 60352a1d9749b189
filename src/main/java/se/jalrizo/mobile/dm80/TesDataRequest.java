/*
 * Parses a data response into responseData, then calls onResponse with it, or the no-argument
 * onResponse when parsing yielded null.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.dm80.data.SttXmlParser;

public abstract class TesDataRequest extends Request {
	protected Object responseData;

	public void parseResponse(SttXmlParser parser) throws Exception {
		responseData = null;
		parseDataResponse(parser);
		if (responseData != null) {
			onResponse(responseData);
		} else {
			onResponse();
		}
	}
	
	public void parseDataResponse(SttXmlParser parser) throws Exception {
		responseData = parser.parseDataResponse();
	}
}
