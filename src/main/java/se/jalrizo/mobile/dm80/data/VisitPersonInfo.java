/*
 * Adds Floggy record storage to PersonInfo so that a visit can persist the person it concerns.
 * __serialize writes fourteen strings, the lock flag and the locks array in a fixed order.
 * __deserialize reads them back in that same order into the inherited fields. The copy constructor
 * hands the given PersonInfo to the parent constructor, and Visit.setPersonInfo relies on this
 * when it wraps a person.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.lock.Lock;

/**
 * Class that wraps a PersonInfo to be able to
 * implement the __Persistable interface.
 */
public class VisitPersonInfo extends PersonInfo implements __Persistable {

	/**
	 * Used by Visit's deserialization, which passes an empty instance to readPersistable to be
	 * filled from the record.
	 */
	public VisitPersonInfo() {}

	public VisitPersonInfo(PersonInfo personInfo) {
		super(personInfo);
	}
	
    public String getRecordStoreName() {
        return "VisitPersonInfo";
    }

    public byte[] __serialize(boolean persistChilds) throws java.lang.Exception {
        FloggyOutputStream d = new FloggyOutputStream();
        SerializationManager.writeString(d, alarmCode);
        SerializationManager.writeString(d, id);
        SerializationManager.writeString(d, ssn);
        SerializationManager.writeString(d, firstName);
        SerializationManager.writeString(d, lastName);
        SerializationManager.writeString(d, address);
        SerializationManager.writeString(d, zipCode);
        SerializationManager.writeString(d, city);
        SerializationManager.writeString(d, doorCode);
        SerializationManager.writeString(d, keyInfo);
        SerializationManager.writeString(d, phoneNo);
        SerializationManager.writeString(d, importantNotes);
        SerializationManager.writeString(d, routeDescription);
        SerializationManager.writeString(d, rfid);
        d.writeBoolean(hasPhoniroLock);
        // A marker byte records whether locks is null. A 1 means null, with nothing after it; a 0
        // is followed by the array length and then each lock as a persistable. For example, two
        // locks give byte 0, int 2 and two lock entries.
        if (locks == null) {
        	d.writeByte(1);
        }
        else {
        	d.writeByte(0);
        	int n = locks.length;
        	d.writeInt(n);
        	for (int i = 0; i < n; i++) {
        		SerializationManager.writePersistable(d, "se.jalrizo.mobile.lock.Lock", locks[i]);
        	}
        }
        d.flush();
        return d.toByteArray();
    }		// __serialize

    public void __deserialize(byte[] source, boolean refreshChilds) throws java.lang.Exception {
        DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(source));
        alarmCode = SerializationManager.readString(dataInputStream);
        id = SerializationManager.readString(dataInputStream);
        ssn = SerializationManager.readString(dataInputStream);
        firstName = SerializationManager.readString(dataInputStream);
        lastName = SerializationManager.readString(dataInputStream);
        address = SerializationManager.readString(dataInputStream);
        zipCode = SerializationManager.readString(dataInputStream);
        city = SerializationManager.readString(dataInputStream);
        doorCode = SerializationManager.readString(dataInputStream);
        keyInfo  = SerializationManager.readString(dataInputStream);
        phoneNo = SerializationManager.readString(dataInputStream);
        importantNotes = SerializationManager.readString(dataInputStream);
        routeDescription = SerializationManager.readString(dataInputStream);
        rfid = SerializationManager.readString(dataInputStream);
        hasPhoniroLock = dataInputStream.readBoolean();
        // The marker from __serialize decides the shape. A 0 rebuilds an array of the stored
        // length, so an empty array stays empty; any other value leaves locks null.
        int b = dataInputStream.readByte();
        if (b == 0) {
        	int n = dataInputStream.readInt();
        	locks = new Lock[n];
        	for (int i = 0; i < n; i++) {
        		// Each lock is read into a fresh Lock instance, and refreshChilds is passed on.
        		locks[i] = (Lock) SerializationManager.readPersistable(dataInputStream, new Lock(), refreshChilds);
        	}
        }
        else {
        	locks = null;
        }
        dataInputStream.close();
    }		// __deserialize

    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {
    }

    /**
     * Returns null for any field name, so no field supplies an index value.
     */
    public java.lang.Object __getIndexValue(java.lang.String fieldName) {
        return null;
    }

}
