/*
 * Extends the personnel activity with the state of a visit: an id, start and end times, planned
 * and performed services, person information, lock times and how presence was verified. It
 * replaces the parent's record layout with its own. The parent's five fields are written first,
 * then the visit fields, and all are read back in exactly that order. A visit may be loaded
 * without pInfo; isFullyLoaded detects this and loadFully reloads the record by storage id.
 * Deleting a visit removes its child persistables through FloggyUtil.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Deletable;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

public class Visit extends PersonnelActivity implements Deletable, __Persistable {

	public String id;

	public static int STATUS_NO_ACTION  = 0;

	public static int STATUS_STARTED    = 1;

	public static int STATUS_SERVICED   = 2;

	public static int STATUS_FINISHED   = 3;
	
	public boolean started;
	public Date endTime;
	public String exceptionGuid;

	public String operator;
	public Vector performedServices;
	public Vector plannedServices;

    public Date unlockedDate;
    public Date lockedDate;
    public long timeSpentOnVisit;
    public boolean isUnlockedByBtLock;
    
    public static String PRESENCE_VERIFICATION_METHOD_NONE = "None";
    public static String PRESENCE_VERIFICATION_METHOD_RFID = "RFID";
    public static String PRESENCE_VERIFICATION_METHOD_STT_LOCK = "STT-LOCK";
    public static String PRESENCE_VERIFICATION_METHOD_PHONIRO_LOCK = "PHONIRO-LOCK";
    public static String PRESENCE_VERIFICATION_METHOD_STT_BT_TAG = "STT-BT-TAG";
    
    /**
     * Starts equal to PRESENCE_VERIFICATION_METHOD_NONE and is persisted as a plain string.
     */
    public String presenceVerificationMethod = "None";
    
    public VisitPersonInfo pInfo;
    public NextVisitInfo nextPlannedVisit;
	
	/*
	 * Without an id the key is derived from the start time, or from the
	 * current time if the visit has not been started.
	 */
	public String getKey() {
		// An id takes precedence. Without one, a started visit is keyed by its formatted start
		// time and an unstarted one by the current time, so the key of an unstarted visit without
		// an id changes between calls.
		if (id == null) {
    		if (started) {
    			return CalendarUtil.getDateTimeString(startTime);
    		}
    		else {
    			return CalendarUtil.getDateTimeString();
    		}
    	}
    	else {
    		return id;
    	}
	}
	

	/**
	 * Returns the number of seconds the visit lasted.
	 * 
	 * @return the visit duration in seconds
	 */
	public int getSecondsSpentOnVisit() {
		if (endTime != null && startTime != null) {
			// Divides the millisecond difference by 1000; a start at 10:00:00 and an end at
			// 10:01:30 give 90000 / 1000 = 90.
			return (int) (endTime.getTime() - startTime.getTime()) / 1000;
		}
		else {
			// Returns 0 when either time is missing, as for a visit that has no end time yet.
			return 0;
		}
	}
	
	/**
	 * Returns the time span for the visit as "start-end".
	 * Uses the actual end time if the visit is finished, otherwise
	 * the expected end time.
	 * 
	 * @return the time span, or an empty string if there is no start time
	 */
	public String getTimeSpan() {
		if (startTime == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append(CalendarUtil.getFormattedTime(startTime));
		sb.append('-');
		// Without an end time the span ends at the start plus expectedDuration minutes; for
		// example, 30 minutes adds 30*60 = 1800 seconds.
		if (endTime == null) {
			// Expected
			sb.append(CalendarUtil.getFormattedTime(CalendarUtil.addSeconds(
					startTime, expectedDuration * 60)));
		}
		else {
			// Actual
			sb.append(CalendarUtil.getFormattedTime(endTime));
		}
		return sb.toString();
	}	// getTimeSpan

	public Date getEndTime() {
		return endTime;
	}

	public String getOperator() {
		return operator;
	}

	public String getName() {
		return name;
	}

	public String personName;
	public String getPersonName() {
		return personName;
	}
	
	public String keyInfo;
    public String getKeyInfo() {
    	return keyInfo;
    }

	public Date getStartTime() {
		return startTime;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isFinished() {
		// Finished depends only on whether an end time has been set, not on the started flag.
		return endTime != null;
	}

	public boolean hasException() {
		return exceptionGuid != null;
	}

	public boolean equals(Object obj) {
    	// Two visits are equal when their getKey results match, so visits without an id compare by
    	// start time or by the current time, as getKey describes.
    	if (obj instanceof Visit) {
    		Visit other = (Visit)obj;
    		String key = other.getKey();
    		if (key != null) {
    			return key.equals(getKey());
    		}
    		return false;
    	}
 		return false;
    }
	
	/**
	* Checks if the visit is a planned visit
	*
	* @return    True if the visit is a planned visit
	*/
	public boolean isPlanned() {
		// A positive expected duration marks a planned visit; zero or a negative value means
		// unplanned.
		return expectedDuration > 0;
	}

	/**
	 * Removes the person info, the personnel and both service vectors through FloggyUtil; the
	 * visit record itself is not removed here.
	 */
	public void delete() throws FloggyException {
		FloggyUtil.deletePersistable(pInfo);
		FloggyUtil.deletePersistable(personnel);
		FloggyUtil.deleteVectorWithPersistables(plannedServices);
		FloggyUtil.deleteVectorWithPersistables(performedServices);
	}

	/**
	 * 
	 * @return True if the visit is fully loaded. False if just part of the visit is loaded.
	 */
	public boolean isFullyLoaded() {
		// Check if a field of the visit that is not loaded partially is set.
		return pInfo != null;
	}

	public int storageId() {
		return PersistableManager.getInstance().getId(this);
	}

	/**
	 * Looks up this object's storage id, logs it, and reloads the whole record into this instance.
	 * This fills fields such as pInfo that a partial load left null.
	 */
	public void loadFully() throws FloggyException {
		int sId = storageId();
		EventLog.add("Loading Visit fully, storageID=" + sId);
		PersistableManager.getInstance().load(this, sId);
	}

	/**
	 * Set the pInfo field to the specified PersonInfo, and copy its
	 * name and key info to this visit.
	 * 
	 * @param pInfo The person info.
	 */
	public void setPersonInfo(PersonInfo pInfo) {
		// The wrapper is created even for a null argument. Name and key info are copied only from
		// a non-null argument, so a null leaves personName and keyInfo unchanged.
		this.pInfo = new VisitPersonInfo(pInfo);
		if (pInfo != null) {
			this.personName = pInfo.getName();
			this.keyInfo = pInfo.keyInfo;
		}
	}

	public String getRecordStoreName() {
		// Uses the fixed store name "Visit", separate from the parent's store.
		return "Visit";
	}

	/**
	 * The first five writes match PersonnelActivity's layout and the visit fields follow.
	 * __deserialize must read every field in this same order and with the same types.
	 */
	public byte[] __serialize(boolean persistChilds) throws java.lang.Exception {
		FloggyOutputStream d = new FloggyOutputStream();
		SerializationManager.writeString(d, name);
		SerializationManager.writeString(d, description);
		SerializationManager.writeDate(d, startTime);
		SerializationManager.writePersistable(d,"se.jalrizo.mobile.dm80.data.Personnel", personnel);
		d.writeInt(expectedDuration);
		SerializationManager.writePersistable(d,"se.jalrizo.mobile.dm80.data.VisitPersonInfo", pInfo);
		SerializationManager.writeString(d, operator);
		SerializationManager.writeVector(d, plannedServices);
		SerializationManager.writePersistable(d,"se.jalrizo.mobile.dm80.data.NextVisitInfo", nextPlannedVisit);
		SerializationManager.writeString(d, id);
		d.writeBoolean(started);
		SerializationManager.writeString(d, exceptionGuid);
		SerializationManager.writeDate(d, endTime);
		SerializationManager.writeVector(d, performedServices);
		SerializationManager.writeDate(d, unlockedDate);
		SerializationManager.writeDate(d, lockedDate);
		d.writeLong(timeSpentOnVisit);
		d.writeBoolean(isUnlockedByBtLock);
		SerializationManager.writeString(d, presenceVerificationMethod);
		SerializationManager.writeString(d, personName);
		SerializationManager.writeString(d, keyInfo);
		d.flush();
		return d.toByteArray();
	}		// __serialize

	public void __deserialize(byte[] source, boolean refreshChilds)
			throws java.lang.Exception {
		DataInputStream dataInputStream =
				new DataInputStream(new ByteArrayInputStream(source));
		name = SerializationManager.readString(dataInputStream);
		description = SerializationManager.readString(dataInputStream);
		startTime = SerializationManager.readDate(dataInputStream);
		personnel = (Personnel) SerializationManager.readPersistable(
				dataInputStream, new Personnel(), refreshChilds);
		expectedDuration = dataInputStream.readInt();
		pInfo = (VisitPersonInfo) SerializationManager.readPersistable(
				dataInputStream, new VisitPersonInfo(), refreshChilds);
		operator = SerializationManager.readString(dataInputStream);
		plannedServices = SerializationManager.readVector(dataInputStream, refreshChilds);
		nextPlannedVisit = (NextVisitInfo) SerializationManager.readPersistable(
				dataInputStream, new NextVisitInfo(), refreshChilds);
		id = SerializationManager.readString(dataInputStream);
		started = dataInputStream.readBoolean();
		exceptionGuid = SerializationManager.readString(dataInputStream);
		endTime = SerializationManager.readDate(dataInputStream);
		performedServices = SerializationManager.readVector(dataInputStream, refreshChilds);
		unlockedDate = SerializationManager.readDate(dataInputStream);
		lockedDate = SerializationManager.readDate(dataInputStream);
		timeSpentOnVisit = dataInputStream.readLong();
		isUnlockedByBtLock = dataInputStream.readBoolean();
		presenceVerificationMethod = SerializationManager.readString(dataInputStream);
		personName = SerializationManager.readString(dataInputStream);
		keyInfo = SerializationManager.readString(dataInputStream);
		dataInputStream.close();
	}		// __deserialize

	/**
	 * Forwards to delete, so the framework's delete hook also removes the child records.
	 */
	public void __delete() throws FloggyException {
		delete();
	}

	public java.lang.Object __getIndexValue(java.lang.String fieldName) {
		return null;
	}
}
