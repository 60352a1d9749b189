/*
 * Request that writes a RequestData, RequestList, Request nesting with Type, Key and Value
 * children. A null value still writes an empty Value element, and the three endTag calls close the
 * nesting.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.util.XmlWriter;

public class ListRequest extends TesDataRequest {

    String key;

    String type;

    String value;

    public ListRequest(String type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public void writeData(XmlWriter w) {
        w.startTag("RequestData").startTag("RequestList").startTag("Request");
        w.addTag("Type", type);
        w.addTag("Key", key);
        if (value != null) {
            w.addTag("Value", value);
        }
        else {
            w.addEmptyTag("Value");
        }
        w.endTag().endTag().endTag();
    }

}
