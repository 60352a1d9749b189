/*
 * Holds a staff member's first name, last name and phone number, and persists them through Floggy.
 * getFullName joins whichever name parts are present. __serialize writes a 4-byte int header (1
 * when z is true, else 0) and then the three strings. __deserialize reads them in the same order,
 * skipping the header only for the record-store version it checks, so the two methods must change
 * together.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class Personnel implements Persistable, __Persistable{    
    public String firstName;
    public String lastName;
    public String phoneNumber;
    /**
     * Stays -1 until __setId assigns a record id.
     */
    private int __id = -1;
    
    /**
     * Adds the space only when both parts exist, so a missing part leaves no stray space. For
     * example, a first name with a null last name gives just the first name, and two nulls give an
     * empty string.
     */
    public String getFullName(){
    	StringBuffer sb = new StringBuffer();
		if(firstName!=null){
			sb.append(firstName);
			if(lastName!=null)
				sb.append(' ');
		}
		if(lastName!=null)
			sb.append(lastName);
		return sb.toString();
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int i) {
        __id = i;
    }

    public String getRecordStoreName() {
        return "Personnel-234526909";
    }

    public void __deserialize(byte[] bs, boolean z) throws Exception {
        // The version comes from this class's metadata, falling back to the global RMS version
        // when that is null.
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.dm80.data.Personnel")
                .getRecordStoreVersion();
        if (recordStoreVersion == null)
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        // records of this store version begin with a 4-byte header
        if (recordStoreVersion.equals("1.4.0"))
            stream.skipBytes(4);
        firstName = SerializationManager.readString(stream);
        lastName = SerializationManager.readString(stream);
        phoneNumber = SerializationManager.readString(stream);
        stream.close();
    }

    public byte[] __serialize(boolean z) throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        if (z) {
            stream.writeInt(1);
            int i = 0;
        } else
            stream.writeInt(0);
        SerializationManager.writeString(stream, firstName);
        SerializationManager.writeString(stream, lastName);
        SerializationManager.writeString(stream, phoneNumber);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * There are no nested persistables, so deletion does nothing extra.
     */
    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {}

    /**
     * No index names are handled, so every lookup returns null.
     */
    public Object __getIndexValue(String s) {
        return null;
    }
}
