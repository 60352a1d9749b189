/*
 * Holds the session options the server sends at login, each starting from a default, and persists
 * them as a Floggy record. __serialize writes the fields in a fixed order, and __deserialize reads
 * them back in that same order, so a field added to one must go into the other at the same
 * position. teamList stays out of the record. The mode checks look for substrings of the
 * application mode string.
 */
package se.jalrizo.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.data.User;

public class SessionSettings implements Persistable, __Persistable {

    /**
     * Defaults that a new instance keeps until an accepted login response overwrites the fields.
     */
    public static String DEFAULT_APPLICATION_MODE = "Alarm";
    public static int DEFAULT_KEYLOCK_TIMEOUT = 20;
    public static int DEFAULT_REQUEST_TIMEOUT = 40;
    public static int DEFAULT_REQUEST_MAX_RETRY_COUNT = 3;
    public static int DEFAULT_TIME_TO_STORE_FINISHED_VISITS = 90000;
    public static boolean DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED = false;
    public static int DEFAULT_INCOMING_CALL_TIMEOUT = 100;
    public static int DEFAULT_MONITOR_REMINDER_TIMEOUT = 1800;
    public static int DEFAULT_CALL_ASSIGNMENT_TIMEOUT = 60;
    public static int DEFAULT_KEEP_ALIVE_TIMEOUT = 80;
    public static boolean DEFAULT_AUTO_RESTART_ENABLED = true;
    public static boolean DEFAULT_SHOW_KEY_NO_IN_VISIT_LIST = true;
    public static boolean DEFAULT_STT_LOCK_SUPPORT_ENABLED = false;

    /**
     * Tested by substring, so a value such as "AlarmAction" satisfies both isAlarmMode and
     * isActionMode.
     */
    public String applicationMode = DEFAULT_APPLICATION_MODE;
    public int requestTimeout = DEFAULT_REQUEST_TIMEOUT;
    public int requestMaxRetryCount = DEFAULT_REQUEST_MAX_RETRY_COUNT;
    public int timeToStoreFinishedVisits = DEFAULT_TIME_TO_STORE_FINISHED_VISITS;
    public boolean callFinishConfirmationEnabled = DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED;
    public boolean autoRestartEnabled = DEFAULT_AUTO_RESTART_ENABLED;
    public int incomingCallTimeout = DEFAULT_INCOMING_CALL_TIMEOUT;
    public int monitorReminderTimeout = DEFAULT_MONITOR_REMINDER_TIMEOUT;
    public int callAssignmentTimeout = DEFAULT_CALL_ASSIGNMENT_TIMEOUT;
    public int keepAliveTimeout = DEFAULT_KEEP_ALIVE_TIMEOUT;
    public boolean showKeyNoInVisitList = DEFAULT_SHOW_KEY_NO_IN_VISIT_LIST;
    public boolean sttLockSupportEnabled = DEFAULT_STT_LOCK_SUPPORT_ENABLED;
    /**
     * Transient and never serialized, so settings loaded from storage have a null team list.
     */
    public transient Vector teamList;
    public User lastUser;
    /**
     * Stays -1 until storage assigns a record id through __setId.
     */
    private int __id = -1;
    
	public boolean isAlarmMode() {
		return applicationMode.indexOf("Alarm") != -1;
	}
	
	public boolean isActionMode() {
		return applicationMode.indexOf("Action") != -1;
	}
	
	public boolean isLockAdminMode() {
		return applicationMode.indexOf("LockAdmin") != -1;
	}

	public void delete() throws FloggyException {
	}

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "SessionSettings-1751902221";
	}

	/**
	 * The read order must match the write order in __serialize, field for field.
	 */
	public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
		String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.SessionSettings")
				.getRecordStoreVersion();
		// Falls back to the global RMS version when there is no per-class metadata.
		if (recordStoreVersion == null) {
			recordStoreVersion = PersistableMetadataManager.getRMSVersion();
		}
		// Records written by this store version carry a leading int header
		if (recordStoreVersion.equals("1.4.0")) {
			stream.skipBytes(4);
		}
		applicationMode = SerializationManager.readString(stream);
		requestTimeout = stream.readInt();
		requestMaxRetryCount = stream.readInt();
		timeToStoreFinishedVisits = stream.readInt();
		callFinishConfirmationEnabled = stream.readBoolean();
		autoRestartEnabled = stream.readBoolean();
		incomingCallTimeout = stream.readInt();
		monitorReminderTimeout = stream.readInt();
		callAssignmentTimeout = stream.readInt();
		keepAliveTimeout = stream.readInt();
		showKeyNoInVisitList = stream.readBoolean();
		sttLockSupportEnabled = stream.readBoolean();
		// The nested User is read as a persistable of its own.
		lastUser = (User) SerializationManager.readPersistable(stream, new User(), lazy);
		stream.close();
	}

	/**
	 * Writes a leading int of 1 or 0 from isRealObject, then the fields in the order __deserialize
	 * reads them.
	 */
	public byte[] __serialize(boolean isRealObject) throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		if (isRealObject) {
			stream.writeInt(1);
			int i = 0;
		} else {
			stream.writeInt(0);
		}
		SerializationManager.writeString(stream, applicationMode);
		stream.writeInt(requestTimeout);
		stream.writeInt(requestMaxRetryCount);
		stream.writeInt(timeToStoreFinishedVisits);
		stream.writeBoolean(callFinishConfirmationEnabled);
		stream.writeBoolean(autoRestartEnabled);
		stream.writeInt(incomingCallTimeout);
		stream.writeInt(monitorReminderTimeout);
		stream.writeInt(callAssignmentTimeout);
		stream.writeInt(keepAliveTimeout);
		stream.writeBoolean(showKeyNoInVisitList);
		stream.writeBoolean(sttLockSupportEnabled);
		SerializationManager.writePersistable(stream, "se.jalrizo.mobile.data.User", lastUser);
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws FloggyException {
		delete();
	}

	/**
	 * No indexes are defined, so this returns null for every index name.
	 */
	public Object __getIndexValue(String indexName) {
		return null;
	}
}
