/*
 * User account record stored with Floggy: four strings written and read in the same order (name,
 * password, personnelId, teamId). Equality compares only name and password.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class User implements Persistable, __Persistable {

    public String name;
    public String password;
    public String personnelId;
    public String teamId;
    private int __id = -1;
    
    /**
     * personnelId and teamId take no part in the comparison. other must be a User, and its name
     * and password are compared with equals against this object's values.
     */
    public boolean equals(Object other) {
        if (other instanceof User) {
            return ((User)other).name.equals(name) && 
                   ((User)other).password.equals(password);
        } else {
            return false;
        }
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "User1575029353";
    }

    public void __deserialize(byte[] data, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.data.User")
                .getRecordStoreVersion();
        if (recordStoreVersion == null) {
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        }
        // For version 1.4.0 only, the leading four-byte int written by __serialize is skipped.
        if (recordStoreVersion.equals("1.4.0")) {
            stream.skipBytes(4);
        }
        // Read order must match the write order in __serialize exactly, or each string lands in
        // the wrong field.
        name = SerializationManager.readString(stream);
        password = SerializationManager.readString(stream);
        personnelId = SerializationManager.readString(stream);
        teamId = SerializationManager.readString(stream);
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
        SerializationManager.writeString(stream, name);
        SerializationManager.writeString(stream, password);
        SerializationManager.writeString(stream, personnelId);
        SerializationManager.writeString(stream, teamId);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {}

    public Object __getIndexValue(String indexName) {
        return null;
    }
}
