/*
 * Alarm-handling report that is queued as a task message, written out as a TaskMessage XML element
 * and stored with Floggy in two records. The fields inherited from TaskMessage go into their own
 * record in the TaskMessage store. This class's record holds that record's id followed by its own
 * fields. __serialize, __deserialize and __delete keep the two records linked through the
 * superclass id, and writeTaskMessage combines the alarm fields here with the queue time, presence
 * and lock data from TaskMessage.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.RecordStoreManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.util.XmlWriter;

public class AlarmTaskMessage extends TaskMessage implements Persistable, __Persistable {
    
    public int timeSpentOnAlarm;
    public String alarmNr;
    public String alarmCode;
    public String operator;
    public String personnelId;
    public String alarmReasonID;
    /**
     * Id of this class's own record, -1 until it is stored; the superclass keeps a separate id for
     * its record in the TaskMessage store.
     */
    private int __id = -1;
    
    /**
     * Element order is fixed. RegType and DateTime are always written empty, and DiffTime is the
     * whole seconds since queuing, so a message queued 90 seconds earlier gives 90.
     */
    public void writeTaskMessage(XmlWriter writer) {
        writer.startTag("TaskMessage");
        writer.startTag("PersonKey")
              .addTag("AlarmCode", alarmCode).endTag();
        writer.addTag("AlarmNr", alarmNr);

        writer.addTag("RegType", "");
        writer.addTag("PersonnelID", personnelId);
        writer.addTag("PersonnelName", operator);
        writer.addTag("AlarmReasonID", alarmReasonID);
        
        writer.addTag("DateTime", "");
        
        writer.addTag("DiffTime", String.valueOf(getTimeSpentInQueue()));
        writePresenceVerificationTag(writer);
        writeLockBatteryStatus(writer);
        writer.endTag();
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "AlarmTaskMessage1040479567";
    }

    public void __deserialize(byte[] data, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.data.AlarmTaskMessage")
                .getRecordStoreVersion();
        if (recordStoreVersion == null) {
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        }
        // Only when the stored version string is 1.4.0 are the four leading bytes skipped,
        // matching the int flag that __serialize writes first.
        if (recordStoreVersion.equals("1.4.0")) {
            stream.skipBytes(4);
        }
        // The superclass part is kept as a separate record in the TaskMessage store
        RecordStore recordStore = RecordStoreManager.getRecordStore(super.getRecordStoreName(),
                PersistableMetadataManager.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        // Reads must follow the write order of __serialize: the superclass record id,
        // timeSpentOnAlarm, then the five strings in the same sequence.
        int superId = stream.readInt();
        byte[] record = recordStore.getRecord(superId);
        RecordStoreManager.closeRecordStore(recordStore);
        // The superclass fields come from their own record, and its id is set so that a later save
        // overwrites that record instead of adding a second one.
        super.__deserialize(record, lazy);
        super.__setId(superId);
        timeSpentOnAlarm = stream.readInt();
        alarmNr = SerializationManager.readString(stream);
        alarmCode = SerializationManager.readString(stream);
        operator = SerializationManager.readString(stream);
        personnelId = SerializationManager.readString(stream);
        alarmReasonID = SerializationManager.readString(stream);
        stream.close();
    }

    public byte[] __serialize(boolean isRealObject) throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        if (isRealObject) {
            stream.writeInt(1);
            // Cleared so the superclass record is written with flag 0, while only this outer
            // record carries 1.
            isRealObject = false;
        } else {
            stream.writeInt(0);
        }
        RecordStore recordStore = RecordStoreManager.getRecordStore(super.getRecordStoreName(),
                PersistableMetadataManager.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        byte[] superData = super.__serialize(isRealObject);
        int superId = super.__getId();
        // An id of -1 (never stored) or 0 (after __delete) adds a new superclass record; a
        // positive id overwrites the existing one.
        if (superId <= 0) {
            superId = recordStore.addRecord(superData, 0, superData.length);
            super.__setId(superId);
        } else {
            recordStore.setRecord(superId, superData, 0, superData.length);
        }
        RecordStoreManager.closeRecordStore(recordStore);
        // The superclass record id is written first so __deserialize can fetch that record before
        // reading this class's own fields.
        stream.writeInt(superId);
        stream.writeInt(timeSpentOnAlarm);
        SerializationManager.writeString(stream, alarmNr);
        SerializationManager.writeString(stream, alarmCode);
        SerializationManager.writeString(stream, operator);
        SerializationManager.writeString(stream, personnelId);
        SerializationManager.writeString(stream, alarmReasonID);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {
        super.__delete();
        RecordStore recordStore = RecordStoreManager.getRecordStore(super.getRecordStoreName(),
                PersistableMetadataManager.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        try {
            recordStore.deleteRecord(super.__getId());
            // Resetting to 0 makes the next __serialize add a fresh superclass record rather than
            // write to the deleted id.
            super.__setId(0);
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new net.sourceforge.floggy.persistence.FloggyException(e.getMessage());
        } finally {
            RecordStoreManager.closeRecordStore(recordStore);
        }
    }

    public Object __getIndexValue(String indexName) {
        return null;
    }
}
