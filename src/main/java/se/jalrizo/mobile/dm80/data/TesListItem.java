/*
 * Stores a list item made of a text and an id as a Floggy record. The record layout is a four-byte
 * persistChilds flag, 1 or 0, followed by itemText and itemId. On reading, the flag is skipped
 * only when the record store version equals "1.4.0"; the RMS version is used when the store has
 * none. The two strings are then read in write order.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class TesListItem implements Persistable, __Persistable {

	public String itemText;
    public String itemId;

	private int __id = -1;

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "TesListItem1715264374";
	}

	public byte[] __serialize(boolean persistChilds) throws java.lang.Exception {
		FloggyOutputStream d = new FloggyOutputStream();
		// Written as an int so it occupies exactly the four bytes the reader skips.
		if (persistChilds) {
			d.writeInt(1);
		} else {
			d.writeInt(0);
		}
        SerializationManager.writeString(d, itemText);
        SerializationManager.writeString(d, itemId);
		d.flush();
		return d.toByteArray();
	}

	public void __deserialize(byte[] source, boolean refreshChilds) throws java.lang.Exception {
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(source));
		// Looks if the record store was created using a previous version of the framework.
		String versionString = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.dm80.data.TesListItem")
				.getRecordStoreVersion();
		if (versionString == null) {
			// Without versioning information in the record store, the RMS version is used.
			versionString = PersistableMetadataManager.getRMSVersion();
		}
		if(versionString.equals("1.4.0")) {
			dataInputStream.skipBytes(4);
		}
        // Must stay in the same order as the writes in __serialize.
        itemText = SerializationManager.readString(dataInputStream);
        itemId = SerializationManager.readString(dataInputStream);
		dataInputStream.close();
	}

	public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {
	}

	public java.lang.Object __getIndexValue(java.lang.String fieldName) {
		return null;
	}
}
