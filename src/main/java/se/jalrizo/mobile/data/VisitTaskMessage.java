package se.jalrizo.mobile.data;

import java.util.Date;
import java.util.Vector;

import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.XmlWriter;

/**
 * Outgoing visit registration; the status value selects the RegType code and which extra tags are
 * written.
 */
public class VisitTaskMessage extends TaskMessage{
	public String ssn;
	public String operator,personnelId;
	
	public Vector performedServices;
	public String exceptionGuid;
	public int status;
	public Date visitStartTime;
	public String visitId;

	/**
	 * Transient fields are not part of the stored message, so a reloaded message starts unsent
	 * with no send time.
	 */
	transient boolean isSuccessfullySent;
	private transient Date timeToSend;
	
	
	public VisitTaskMessage(){
		timeToSend = CalendarUtil.getTime();
	}
	public void markAsSuccessfullySent(){
		isSuccessfullySent = true;
	}
	public boolean isSuccessfullySent(){
		return isSuccessfullySent;
	}

	public String toString(){
		return hashCode()+":" + ssn + ":" + status;
	}
	
	public String getVisitId() {
		// Falls back to the visit start time as a date-time string when no visit id was assigned.
		return visitId != null ? visitId : CalendarUtil.getDateTimeString(visitStartTime);
	}
	public void setTimeToSend(Date timeToSend){
		this.timeToSend = timeToSend;
	}
	public Date getTimeToSend(){
		return timeToSend;
	}

	public void writeTaskMessage(XmlWriter writer){
		writer.startTag("TaskMessage");
		writer.startTag("PersonKey").addTag("SSN",ssn).endTag();
		writer.addTag("VisitID",getVisitId());
		if(status == 1){
			writer.addTag("RegType","31");
		}else if(status == 2){
			writer.addTag("RegType","36");
			// Status 2 requires performedServices to be non-null; each element is cast to String
			// as a service id.
			for (int i = 0; i < performedServices.size(); i++) {
				writer.startTag("Service").addTag("DateTime","").addTag("ServiceID",(String)performedServices.elementAt(i)).endTag();
			}
		}else if(status == 3){
			writer.addTag("RegType","33");
			// The exception id is optional; the tag is left out when it is null.
			if(exceptionGuid != null){
				writer.addTag("VisitExceptID",exceptionGuid);
			}
		}
		writer.addTag("PersonnelID",personnelId);
		writer.addTag("PersonnelName",operator);

		writer.addTag("DateTime","");
		// Queue wait time is written alongside an empty DateTime tag.
		writer.addTag("DiffTime",String.valueOf(getTimeSpentInQueue()));
        
        writePresenceVerificationTag(writer);
        writeLockBatteryStatus(writer);
		
		writer.endTag();
	}
}
