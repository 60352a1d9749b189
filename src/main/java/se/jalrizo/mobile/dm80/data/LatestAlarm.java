/*
 * Records one earlier alarm with its time, type, reason, action list and personnel, and persists
 * it through Floggy's __Persistable hooks. __serialize writes a 4-byte int header and then the
 * fields in a fixed order. __deserialize reads them back in that order, skipping the header only
 * for the record-store version it checks, so the two methods must change together. Personnel is
 * stored as a nested persistable and actions as a persisted vector.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class LatestAlarm implements Persistable, __Persistable{
    public Date dateTime;
    public String alarmType;
    public String alarmReason;
    public Vector actions;
    public Personnel personnel;        
    /**
     * Stays -1 until __setId assigns a record id.
     */
    private int __id = -1;

    public int __getId() {
        return __id;
    }

    public void __setId(int i) {
        __id = i;
    }

    public String getRecordStoreName() {
        return "LatestAlarm-1222152339";
    }

    public void __deserialize(byte[] bs, boolean z) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.dm80.data.LatestAlarm")
                .getRecordStoreVersion();
        if (recordStoreVersion == null)
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        // records of this store version begin with a 4-byte header
        if (recordStoreVersion.equals("1.4.0"))
            stream.skipBytes(4);
        dateTime = SerializationManager.readDate(stream);
        alarmType = SerializationManager.readString(stream);
        alarmReason = SerializationManager.readString(stream);
        actions = SerializationManager.readVector(stream, z);
        // The stored Personnel is read into a fresh instance, with z passed through as it is for
        // the actions vector.
        personnel = (Personnel) SerializationManager.readPersistable(stream, new Personnel(), z);
        stream.close();
    }

    public byte[] __serialize(boolean z) throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        // The leading int is 1 when z is true and 0 otherwise.
        if (z) {
            stream.writeInt(1);
            int i = 0;
        } else
            stream.writeInt(0);
        SerializationManager.writeDate(stream, dateTime);
        SerializationManager.writeString(stream, alarmType);
        SerializationManager.writeString(stream, alarmReason);
        SerializationManager.writeVector(stream, actions);
        SerializationManager.writePersistable(stream, "se.jalrizo.mobile.dm80.data.Personnel", personnel);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * Deletion removes nothing else, so the nested Personnel record is left in place.
     */
    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {}

    /**
     * No index names are handled, so every lookup returns null.
     */
    public Object __getIndexValue(String s) {
        return null;
    }
}
