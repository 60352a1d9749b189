/*
 * Writes an AlarmHandling element that reports a status for an alarm. Sender ID, IP and port are
 * added only when the alarm's isDm80Alarm returns false.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.util.XmlWriter;

public class AlarmHandlingPost extends Post{
	Alarm ai;
	String status;
	public AlarmHandlingPost(Alarm ai,String status) {
		super();
		this.ai = ai;
		this.status = status;
	}
	public void writeData(XmlWriter writer) {
		writer.startTag("AlarmHandling");
		writer.addTag("AlarmCode",ai.alarmCode);
		writer.addTag("AlarmNr",ai.alarmNr);
		writer.addTag("Status",status);
		if(!ai.isDm80Alarm()){
			writer.addTag("SenderID", ai.senderId);
			writer.addTag("SenderIP", ai.senderIpAddress);
			writer.addTag("SenderPort", ai.senderPort);
		}
		writer.endTag();
	}
	/**
	 * Shows the alarm's own status, not the status passed to the constructor.
	 */
	public String toString(){
		return "AlarmHandlingPost-" + ai.status;
	}
}
