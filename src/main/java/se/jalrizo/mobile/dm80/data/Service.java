/*
 * Describes a service by type, id and name and stores it as a Floggy record. A serialized record
 * starts with a four-byte flag, 1 or 0 for persistChilds, followed by the three strings. When
 * reading, the flag is skipped only if the record store's version equals "1.4.0"; the RMS version
 * is used when the store has none. The strings are then read in the order they were written.
 * Equality depends on the id alone.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class Service implements Persistable, __Persistable {

	String type;
	
	public String id;
	public String name;

	public Service () {
		
	}
	/**
	 * Makes a copy whose equals result matches the original whenever the id is non-null.
	 */
	public Service (Service other) {
		copy(other);
	}
	/**
	 * Copies type, id and name field by field from the other service.
	 */
	public void copy(Service other) {
		type = other.type;
		id = other.id;
		name = other.name;
	}
	/**
	 * Another Service matches only when this id is non-null and equal to its id. A String matches
	 * when it equals the id, so a service with id "A" equals "A", while a null id matches nothing.
	 */
	public boolean equals(Object o) {
		if (o instanceof Service) {
			return id != null && id.equals(((Service)o).id);
		} else if (o instanceof String) {
			return ((String)o).equals(id); 
		}
		return false;
	}
	private int __id = -1;
	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "Service-1471723368";
	}

	public byte[] __serialize(boolean persistChilds) throws java.lang.Exception {
		FloggyOutputStream d = new FloggyOutputStream();
		// The flag is written as an int so it fills the four bytes that __deserialize skips for
		// version "1.4.0".
		if (persistChilds) {
			d.writeInt(1);
		} else {
			d.writeInt(0);
		}
		SerializationManager.writeString(d, type);
		SerializationManager.writeString(d, id);
		SerializationManager.writeString(d, name);
		d.flush();
		return d.toByteArray();
	}

	public void __deserialize(byte[] source, boolean refreshChilds) throws java.lang.Exception {
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(source));
		// Looks if the record store was created using a previous version of the framework.
		String versionString = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.dm80.data.Service")
				.getRecordStoreVersion();
		if (versionString == null) {
			// Without versioning information in the record store, the RMS version is used.
			versionString = PersistableMetadataManager.getRMSVersion();
		}
		// Only this exact version string causes the leading flag to be skipped before the strings
		// are read.
		if(versionString.equals("1.4.0")) {
			dataInputStream.skipBytes(4);
		}
		type = SerializationManager.readString(dataInputStream);
		id = SerializationManager.readString(dataInputStream);
		name = SerializationManager.readString(dataInputStream);
		dataInputStream.close();
	}

	public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {
	}

	public java.lang.Object __getIndexValue(java.lang.String fieldName) {
		return null;
	}
}
