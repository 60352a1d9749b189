/*
 * Request whose data is an empty KeepAlive element; its parseResponse accepts only an empty
 * KeepAlive element and leaves the parser on that element's end tag.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.dm80.data.SttXmlParser;
import se.jalrizo.mobile.util.XmlWriter;

public class KeepAliveRequest extends Request {
    private static final String KEEP_ALIVE_TAG = "KeepAlive";

    public void writeData(XmlWriter xmlWriter) {
        xmlWriter.addTag(KEEP_ALIVE_TAG, "");
    }

    public void parseResponse(SttXmlParser xmlParser) throws Exception {
        xmlParser.require(SttXmlParser.START_TAG, KEEP_ALIVE_TAG);
        xmlParser.nextTag();

        xmlParser.require(SttXmlParser.END_TAG, KEEP_ALIVE_TAG);
    }
}
