/*
 * Holds one outgoing visit registration, renders it as a TaskMessage XML element, and stores it
 * through Floggy in two record stores. writeTaskMessage chooses the RegType and any extra tags
 * from status, then writes the personnel, timing, presence-verification and lock-battery tags.
 * __serialize first saves the TaskMessage part in the TaskMessage store, then writes that record's
 * id followed by this class's fields. __deserialize reads the id, loads and restores the
 * TaskMessage part, then reads the fields in the same order, so the two methods must change
 * together.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.RecordStoreManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.XmlWriter;

/**
 * Outgoing visit registration; the status value selects the RegType code and which extra tags are
 * written. Stored as AlarmTaskMessage is: the TaskMessage part in the TaskMessage store and these
 * fields in this class's own store.
 */
public class VisitTaskMessage extends TaskMessage implements Persistable, __Persistable {
	public String ssn;
	public String operator,personnelId;
	
	public Vector performedServices;
	public String exceptionGuid;
	public int status;
	public Date visitStartTime;
	public String visitId;

	/**
	 * Set only by markAsSuccessfullySent and not written by __serialize, so a message read back
	 * from storage does not carry a true value.
	 */
	transient boolean isSuccessfullySent;
	/**
	 * Takes the clock time at construction and is not serialized.
	 */
	private transient Date timeToSend;
	/**
	 * Id of this class's own record, with -1 before any id is set.
	 */
	private int __id = -1;
	
	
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
		// Without visitId, the id is visitStartTime formatted by CalendarUtil.getDateTimeString,
		// so two visits with the same start time get the same id.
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
		// Any status other than these three writes no RegType and no extra tags.
		if(status == Visit.STATUS_STARTED){
			writer.addTag("RegType","31");
		}else if(status == Visit.STATUS_SERVICED){
			writer.addTag("RegType","36");
			// A serviced visit needs a non-null performedServices whose elements are Strings; each
			// one becomes a Service element with an empty DateTime.
			for (int i = 0; i < performedServices.size(); i++) {
				writer.startTag("Service").addTag("DateTime","").addTag("ServiceID",(String)performedServices.elementAt(i)).endTag();
			}
		}else if(status == Visit.STATUS_FINISHED){
			writer.addTag("RegType","33");
			// VisitExceptID is written only when exceptionGuid is set.
			if(exceptionGuid != null){
				writer.addTag("VisitExceptID",exceptionGuid);
			}
		}
		writer.addTag("PersonnelID",personnelId);
		writer.addTag("PersonnelName",operator);

		writer.addTag("DateTime","");
		writer.addTag("DiffTime",String.valueOf(getTimeSpentInQueue()));
        
        writePresenceVerificationTag(writer);
        writeLockBatteryStatus(writer);
		
		// Closes the TaskMessage element opened at the start.
		writer.endTag();
	}

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "VisitTaskMessage337609656";
	}

	public void __deserialize(byte[] data, boolean lazy) throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		// The version recorded for this class's store takes precedence, with the general RMS
		// version as fallback.
		String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.data.VisitTaskMessage")
				.getRecordStoreVersion();
		if (recordStoreVersion == null) {
			recordStoreVersion = PersistableMetadataManager.getRMSVersion();
		}
		if (recordStoreVersion.equals("1.4.0")) {
			// Skips the leading flag int that __serialize writes, but only for this stored
			// version.
			stream.skipBytes(4);
		}
		// The TaskMessage part is read and restored from its own store before this class's fields
		// are read.
		RecordStore recordStore = RecordStoreManager.getRecordStore(super.getRecordStoreName(),
				PersistableMetadataManager.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
		int superId = stream.readInt();
		byte[] record = recordStore.getRecord(superId);
		RecordStoreManager.closeRecordStore(recordStore);
		super.__deserialize(record, lazy);
		super.__setId(superId);
		// This read order must match the write order in __serialize exactly.
		ssn = SerializationManager.readString(stream);
		operator = SerializationManager.readString(stream);
		personnelId = SerializationManager.readString(stream);
		performedServices = SerializationManager.readVector(stream, lazy);
		exceptionGuid = SerializationManager.readString(stream);
		status = stream.readInt();
		visitStartTime = SerializationManager.readDate(stream);
		visitId = SerializationManager.readString(stream);
		stream.close();
	}

	public byte[] __serialize(boolean isRealObject) throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		if (isRealObject) {
			stream.writeInt(1);
			// After writing 1, the flag is cleared, so the TaskMessage part is serialized with
			// false.
			isRealObject = false;
		} else {
			stream.writeInt(0);
		}
		RecordStore recordStore = RecordStoreManager.getRecordStore(super.getRecordStoreName(),
				PersistableMetadataManager.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
		byte[] superData = super.__serialize(isRealObject);
		int superId = super.__getId();
		// An id of zero or below means the TaskMessage part has no record yet, so a new one is
		// added; otherwise the existing record is overwritten in place.
		if (superId <= 0) {
			superId = recordStore.addRecord(superData, 0, superData.length);
			super.__setId(superId);
		} else {
			recordStore.setRecord(superId, superData, 0, superData.length);
		}
		RecordStoreManager.closeRecordStore(recordStore);
		// Only the id of the TaskMessage record is stored here, and it links the two records.
		stream.writeInt(superId);
		SerializationManager.writeString(stream, ssn);
		SerializationManager.writeString(stream, operator);
		SerializationManager.writeString(stream, personnelId);
		SerializationManager.writeVector(stream, performedServices);
		SerializationManager.writeString(stream, exceptionGuid);
		stream.writeInt(status);
		SerializationManager.writeDate(stream, visitStartTime);
		SerializationManager.writeString(stream, visitId);
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {
		super.__delete();
		// After super.__delete, the TaskMessage record is removed by id. Resetting the id to 0
		// makes a later __serialize add a new record. Failures become FloggyException, and the
		// store is always closed.
		RecordStore recordStore = RecordStoreManager.getRecordStore(super.getRecordStoreName(),
				PersistableMetadataManager.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
		try {
			recordStore.deleteRecord(super.__getId());
			super.__setId(0);
		} catch (javax.microedition.rms.RecordStoreException e) {
			throw new net.sourceforge.floggy.persistence.FloggyException(e.getMessage());
		} finally {
			RecordStoreManager.closeRecordStore(recordStore);
		}
	}

	public Object __getIndexValue(String indexName) {
		// No indexes are defined, so every name gives null.
		return null;
	}
}
