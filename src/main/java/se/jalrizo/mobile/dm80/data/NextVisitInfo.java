/*
 * Holds a next visit's name, start time and personnel string, and persists them with Floggy.
 * __serialize writes a 4-byte int header (1 when z is true, else 0) followed by name, start time
 * and personnel. __deserialize reads those three fields in the same order, skipping the header
 * only for the record-store version it checks. That version comes from this class's metadata, or
 * from the global RMS version when the metadata has none, so both methods must change together.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class NextVisitInfo implements Persistable, __Persistable{
    public String name;
    public Date startTime;
    public String personnel;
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
        return "NextVisitInfo958073481";
    }

    public void __deserialize(byte[] bs, boolean z) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.dm80.data.NextVisitInfo")
                .getRecordStoreVersion();
        if (recordStoreVersion == null)
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        // records of this store version begin with a 4-byte header
        if (recordStoreVersion.equals("1.4.0"))
            stream.skipBytes(4);
        name = SerializationManager.readString(stream);
        startTime = SerializationManager.readDate(stream);
        personnel = SerializationManager.readString(stream);
        stream.close();
    }

    public byte[] __serialize(boolean z) throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        if (z) {
            stream.writeInt(1);
            int i = 0;
        } else
            stream.writeInt(0);
        SerializationManager.writeString(stream, name);
        SerializationManager.writeDate(stream, startTime);
        SerializationManager.writeString(stream, personnel);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * There are no nested persistables, so deletion needs no extra work.
     */
    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {}

    /**
     * No index names are handled, so every lookup returns null.
     */
    public Object __getIndexValue(String s) {
        return null;
    }
}
