/*
 * Wraps writeData output in a Post root after the message header, inside a Data element closed
 * before the root; onAck and onNack only log.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.XmlWriter;

public abstract class Post extends OutgoingMessage {

	public abstract void writeData(XmlWriter xw);
	public String getMsg() {
		XmlWriter xw = new XmlWriter("Post");
		writeHeader(xw);
		xw.startTag("Data");
		writeData(xw);
		xw.endTag();
		xw.endTag();
		return xw.toString();
	}
	
	public void onAck() {
		EventLog.add("Received Ack, doing nothing.");
	}

	public void onNack() {
		EventLog.add("Received Nack, doing nothing.");
	}
}
