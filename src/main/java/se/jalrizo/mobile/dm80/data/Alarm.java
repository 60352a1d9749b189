/*
 * Holds one alarm as handled on the device and persists it with the Floggy library through the
 * __Persistable hooks. __serialize writes a 4-byte int header and then every field in a fixed
 * order, and __deserialize reads them back in that same order, so adding, removing or reordering a
 * field means changing both together. store hands the alarm to AlarmInfoStorage, removeFromStorage
 * deletes it through PersistableManager, and delete removes the nested person info and persisted
 * vectors. isFullyLoaded and loadFully work as a pair, with loadFully refilling the object from
 * its stored record.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Deletable;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.dm80.Dm80Client;
import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.util.FloggyUtil;

public class Alarm implements Persistable, Deletable, __Persistable
{
	/**
	 * Not written by __serialize, so it is empty after an alarm is loaded from storage and must be
	 * set again.
	 */
	public transient Dm80Client sender;
		
	public String operator;
    public String alarmNr;
    public String alarmTypeDescription;
    public String status;
    public Date timeRegistered;
    public Date timeAnswered;
    public String alarmCode;	
    public boolean voiceAlarm;
    public Date timeClosed;
    public PersonInfo personInfo;
    public Vector latestVisits;
    public Vector plannedVisits;
    public Vector latestAlarms;
    public String alarmReasonID;
    public String message;
    
    public String senderId;
    public String senderPort;
    public String senderIpAddress;
    public Date timeVisitStarted;
    public Vector serviceList;
    public Vector performedServices;
    public String personName;
    public String presenceVerificationMethod;
    
    /**
     * Stays -1 until __setId assigns a record id.
     */
    private int __id = -1;
    
    /**
     * Starts with an empty PersonInfo, so getName, setPersonInfo and isFullyLoaded have an object
     * to work on before any load. The verification method starts as "None".
     */
    public Alarm(){
    	personInfo = new PersonInfo();
    	presenceVerificationMethod = "None";
    }
    
    public boolean isVoiceAlarm(){
    	return voiceAlarm;
    }
    
    /**
     * A non-null senderIpAddress always makes this false. A null address gives true only when a
     * registration time is set.
     */
    public boolean isDm80Alarm(){
    	return senderIpAddress == null && timeRegistered != null;
    }
    
    public String getAlarmNr(){
    	return alarmNr;
    }
    
    public String getOperator(){
    	return operator;
    }
	
	public Date getTimeRegistered(){
		return timeRegistered;
	}
	
	public String getStatus(){
		return status;
	}
	
    /**
     * Prefers the cached personName and falls back to alarmCode, which may itself be null.
     */
    public String getName(){
    	if(personName != null)
    		return personName;
    	else
    		return alarmCode;
    }
	
	/**
	 * Returns whole seconds from registration to closing, or 0 if either time is missing. For
	 * example, times 90 500 ms apart give 90.
	 */
	public int getSecondsSpentOnAlarm() {
		int spentSeconds = 0;
		if (null != timeClosed && null != timeRegistered) 
		{
			spentSeconds = (int)(timeClosed.getTime()-timeRegistered.getTime()) / 1000;
		}
		return spentSeconds;
	}

	public boolean isVisitStarted() {
		return timeVisitStarted != null;
	}
	
    /**
     * Deletes the nested PersonInfo and the persistables held in four of the vectors through
     * FloggyUtil. __delete forwards here.
     */
    public void delete() throws FloggyException{		
		FloggyUtil.deletePersistable(personInfo);
		FloggyUtil.deleteVectorWithPersistables(serviceList);
		FloggyUtil.deleteVectorWithPersistables(performedServices);
		FloggyUtil.deleteVectorWithPersistables(latestVisits);
		FloggyUtil.deleteVectorWithPersistables(plannedVisits);
	}

    public void store(){
    	EventLog.add("Storing alarm.");
    	AlarmInfoStorage.get().storeAlarmInfo(this);
    }
    
	/**
	 * Deletes only when the manager reports the object as persisted. A FloggyException is logged,
	 * not rethrown, so the caller sees no failure.
	 */
	public void removeFromStorage() {
		try {
			EventLog.add("Removing revoked alarm.");
			if(PersistableManager.getInstance().isPersisted(this))
				PersistableManager.getInstance().delete(this);
		} catch (FloggyException e) {
			EventLog.addError("Failed to delete revoked alarm.", e);
		}
	}

	/**
	 * A freshly built PersonInfo has null ssn, alarm code and names, so its key is empty and this
	 * returns false until real person data is set or loaded.
	 */
	public boolean isFullyLoaded() {
		return personInfo!=null && personInfo.getKey().length()>0;
	}

	/**
	 * Looks up the storage id the manager holds for this object and loads the stored record back
	 * into this same instance, overwriting its fields.
	 */
	public void loadFully() throws FloggyException {
		int id = PersistableManager.getInstance().getId(this);
		EventLog.add("Loading Visit fully, storageID="+id);
		PersistableManager.getInstance().load(this, id);
	}

	/**
	 * Copies the person's name into personName so getName keeps working from the alarm itself. A
	 * null argument leaves personName unchanged.
	 */
	public void setPersonInfo(PersonInfo personInfo){
		this.personInfo = personInfo;
		if(personInfo!=null)
			personName = personInfo.getName();
	}

	public int __getId() {
		return __id;
	}

	public void __setId(int i) {
		__id = i;
	}

	/**
	 * Fixed name of the record store that holds alarms. Changing it points the class at a
	 * different store.
	 */
	public String getRecordStoreName() {
		return "Alarm1631197428";
	}

	public void __deserialize(byte[] bs, boolean z) throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
		// The version comes from this class's stored metadata, falling back to the global RMS
		// version when that is null.
		String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.dm80.data.Alarm")
				.getRecordStoreVersion();
		if(recordStoreVersion == null)
			recordStoreVersion = PersistableMetadataManager.getRMSVersion();
		// records of this store version begin with a 4-byte header
		if(recordStoreVersion.equals("1.4.0"))
			stream.skipBytes(4);
		// Each read must match the position of the corresponding write in __serialize.
		operator = SerializationManager.readString(stream);
		alarmNr = SerializationManager.readString(stream);
		alarmTypeDescription = SerializationManager.readString(stream);
		status = SerializationManager.readString(stream);
		timeRegistered = SerializationManager.readDate(stream);
		timeAnswered = SerializationManager.readDate(stream);
		alarmCode = SerializationManager.readString(stream);
		voiceAlarm = stream.readBoolean();
		timeClosed = SerializationManager.readDate(stream);
		// The flag z is passed on unchanged to every nested persistable and vector read.
		personInfo = (PersonInfo) SerializationManager.readPersistable(stream, new PersonInfo(), z);
		latestVisits = SerializationManager.readVector(stream, z);
		plannedVisits = SerializationManager.readVector(stream, z);
		latestAlarms = SerializationManager.readVector(stream, z);
		alarmReasonID = SerializationManager.readString(stream);
		message = SerializationManager.readString(stream);
		senderId = SerializationManager.readString(stream);
		senderPort = SerializationManager.readString(stream);
		senderIpAddress = SerializationManager.readString(stream);
		timeVisitStarted = SerializationManager.readDate(stream);
		serviceList = SerializationManager.readVector(stream, z);
		performedServices = SerializationManager.readVector(stream, z);
		personName = SerializationManager.readString(stream);
		presenceVerificationMethod = SerializationManager.readString(stream);
		stream.close();
	}

	/**
	 * The leading int is 1 when z is true and 0 otherwise. The field writes mirror the read order
	 * in __deserialize.
	 */
	public byte[] __serialize(boolean z) throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		if(z){
			stream.writeInt(1);
			int i = 0;
		}else
			stream.writeInt(0);
		SerializationManager.writeString(stream, operator);
		SerializationManager.writeString(stream, alarmNr);
		SerializationManager.writeString(stream, alarmTypeDescription);
		SerializationManager.writeString(stream, status);
		SerializationManager.writeDate(stream, timeRegistered);
		SerializationManager.writeDate(stream, timeAnswered);
		SerializationManager.writeString(stream, alarmCode);
		stream.writeBoolean(voiceAlarm);
		SerializationManager.writeDate(stream, timeClosed);
		SerializationManager.writePersistable(stream, "se.jalrizo.mobile.dm80.data.PersonInfo", personInfo);
		SerializationManager.writeVector(stream, latestVisits);
		SerializationManager.writeVector(stream, plannedVisits);
		SerializationManager.writeVector(stream, latestAlarms);
		SerializationManager.writeString(stream, alarmReasonID);
		SerializationManager.writeString(stream, message);
		SerializationManager.writeString(stream, senderId);
		SerializationManager.writeString(stream, senderPort);
		SerializationManager.writeString(stream, senderIpAddress);
		SerializationManager.writeDate(stream, timeVisitStarted);
		SerializationManager.writeVector(stream, serviceList);
		SerializationManager.writeVector(stream, performedServices);
		SerializationManager.writeString(stream, personName);
		SerializationManager.writeString(stream, presenceVerificationMethod);
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws FloggyException {
		delete();
	}

	/**
	 * No index names are handled, so every lookup returns null.
	 */
	public Object __getIndexValue(String s) {
		return null;
	}
}
