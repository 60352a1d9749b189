/*
 * Abstract base for messages queued for sending. It tracks when a message was queued and when it
 * should be sent, and it carries presence verification and lock battery data. The XML body is left
 * to subclasses through writeTaskMessage, which call writePresenceVerificationTag and
 * writeLockBatteryStatus from their own implementation. Its stored part is a Floggy record of
 * queue time, presence method, tag battery status and lock table; timeToSend and
 * isSuccessfullySent are transient and never stored.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.XmlWriter;

public abstract class TaskMessage implements Persistable, __Persistable {
    
    private Date timeWhenPutIntoQueue;
    /**
     * Set to the current time at construction; it is transient, so it is not part of the record.
     */
    private transient Date timeToSend;
        
    public String presenceVerificationMethod;
    public String btTagBatteryStatus;
    protected Hashtable lockBatteryStatus; // Device address as key, battery status as value (-1 for a lock with empty battery status)
    
    transient boolean isSuccessfullySent; // Temporary flag, never stored
    private int __id = -1;
    
    public TaskMessage() {
        timeToSend = CalendarUtil.getTime();
    }
    
    public void markAsSuccessfullySent() {
        isSuccessfullySent = true;
    }

    public boolean isSuccessfullySent() {
        return isSuccessfullySent;
    }

    
    /**
     * Returns whole seconds since setWhenPutIntoQueueTime, truncated, so a message queued 90.7
     * seconds ago gives 90. It returns 0 if the message was never queued. The int cast holds for
     * spans up to about 68 years.
     */
    public int getTimeSpentInQueue() {
        if (timeWhenPutIntoQueue != null) {
            return (int)((CalendarUtil.getTime().getTime() - timeWhenPutIntoQueue.getTime()) / 1000);
        }
        return 0;
    }
    
    public void setWhenPutIntoQueueTime() {
        timeWhenPutIntoQueue = CalendarUtil.getTime();
    }

    public Date getTimeWhenPutIntoQueue() {
        return timeWhenPutIntoQueue;
    }

    /** The id of this part's record; the store gives ids in the order the messages were stored. */
    public int getTaskMessageId() {
        // For a subclass that stores its own record, such as AlarmTaskMessage, this is the id of
        // the record in the TaskMessage store, not the id of the subclass record.
        return __id;
    }

    public void setTimeToSend(Date timeToSend) {
        this.timeToSend = timeToSend;
    }

    public Date getTimeToSend() {
        return timeToSend;
    }
    
    public abstract void writeTaskMessage(XmlWriter writer);
        
    protected void writePresenceVerificationTag(XmlWriter writer) {
        writer.addTag("PresenceVerificationMethod", presenceVerificationMethod);
        if (btTagBatteryStatus != null) {
            writer.addTag("SttBtTagBatteryStatus", btTagBatteryStatus);
        }
    }

    /**
     * Writes nothing when no status was added. Otherwise it writes one Lock element per device, in
     * Hashtable key order, which is not fixed.
     */
    protected void writeLockBatteryStatus(XmlWriter writer) {
        if (lockBatteryStatus != null) {
            EventLog.add("Writing battery status...");
            writer.startTag("Locks");
            for (Enumeration keys = lockBatteryStatus.keys(); keys.hasMoreElements();) {
                String deviceAddress = (String)(keys.nextElement());
                writer.startTag("Lock");
                writer.addTag("DeviceAddress", deviceAddress);
                int batteryStatus = (Integer)(lockBatteryStatus.get(deviceAddress));
                // A value of -1 marks an empty battery status and becomes an empty BatteryStatus
                // element; any other value is written as decimal text.
                if (batteryStatus == -1) {
                    writer.addEmptyTag("BatteryStatus");
                } else {
                    writer.addTag("BatteryStatus", Integer.toString(batteryStatus));
                }
                writer.endTag();
            }
            writer.endTag();
            EventLog.add("Wrote battery status.");
        }
    }

    /**
     * The table is created on first use, so null means no lock status was added. A second call
     * with the same address replaces the earlier value.
     */
    public void addLockBatteryStatus(String deviceAddress, Integer batteryStatus) {
        if (lockBatteryStatus == null) {
            lockBatteryStatus = new Hashtable();
        }
        lockBatteryStatus.put(deviceAddress, batteryStatus);
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "TaskMessage-121248156";
    }

    public void __deserialize(byte[] data, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.data.TaskMessage")
                .getRecordStoreVersion();
        if (recordStoreVersion == null) {
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        }
        if (recordStoreVersion.equals("1.4.0")) {
            stream.skipBytes(4);
        }
        // Order must match __serialize: queue time, presence method, tag battery status, then the
        // lock table.
        timeWhenPutIntoQueue = SerializationManager.readDate(stream);
        presenceVerificationMethod = SerializationManager.readString(stream);
        btTagBatteryStatus = SerializationManager.readString(stream);
        lockBatteryStatus = SerializationManager.readHashtable(stream);
        stream.close();
    }

    public byte[] __serialize(boolean isRealObject) throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        if (isRealObject) {
            stream.writeInt(1);
            int i = 0;
        } else {
            stream.writeInt(0);
        }
        SerializationManager.writeDate(stream, timeWhenPutIntoQueue);
        SerializationManager.writeString(stream, presenceVerificationMethod);
        SerializationManager.writeString(stream, btTagBatteryStatus);
        SerializationManager.writeHashtable(stream, lockBatteryStatus);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {}

    public Object __getIndexValue(String indexName) {
        return null;
    }
}
