/*
 * Builds an Ack XML message that carries only the shared header.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.util.XmlWriter;

public class Ack extends OutgoingMessage{
	public Ack() {
		
	}

	public String getMsg(){
		XmlWriter w = new XmlWriter("Ack");
		writeHeader(w);
		w.endTag();
		return w.toString();
	}
}
