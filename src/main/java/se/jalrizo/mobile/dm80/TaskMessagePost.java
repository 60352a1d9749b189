/*
 * Sends one TaskMessage as a Post, letting the message write its own XML into the Data element.
 */
package se.jalrizo.mobile.dm80;

import se.jalrizo.mobile.data.TaskMessage;
import se.jalrizo.mobile.util.XmlWriter;

/**
 * Represents a "TaskMessagePost" object.
 */
public class TaskMessagePost extends Post {

	public TaskMessage tm;
	
	public TaskMessagePost(TaskMessage tm) {
		this.tm = tm;
	}
	
	public void writeData(XmlWriter xw) {
		tm.writeTaskMessage(xw);
	}
}
