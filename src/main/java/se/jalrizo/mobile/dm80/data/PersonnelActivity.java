/*
 * Holds a named, described activity with a start time, an assigned Personnel and an expected
 * duration in minutes, and stores itself as a Floggy record. __serialize writes name, description,
 * start time, the personnel child and the duration in that order. __deserialize reads them back in
 * the same order, so the two methods must always change together. The framework keeps the record
 * id in __id through __getId and __setId, while storageId asks PersistableManager for it instead.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;
import net.sourceforge.floggy.persistence.strategy.PerClassStrategy;

public class PersonnelActivity implements Persistable, PerClassStrategy, __Persistable {

	public String name;
	public String description;
	public Date startTime;
	public Personnel personnel;
	public int expectedDuration;

	/**
	 * Falls back to Object's toString unless a subclass overrides it, so the key identifies this
	 * instance rather than its field values.
	 */
	public String getKey() {
		return toString();
	}

	public int storageId() {
		return PersistableManager.getInstance().getId(this);
	}


	/**
	 * Returns the expected end time for this activity.
	 * 
	 * @return end time in milliseconds.
	 */
	public long getExpectedEndTime() {
		// Converts minutes to milliseconds and adds them to the start, so startTime must be
		// non-null; for example 30 minutes adds 1000*60*30 = 1,800,000 ms.
		return startTime.getTime() + 1000 * 60 * expectedDuration;
	}

	/**
	 * Stays -1 until the framework assigns a record id through __setId.
	 */
	private int __id = -1;

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "PersonnelActivity347982706";
	}

	public byte[] __serialize(boolean persistChilds) throws java.lang.Exception {
		FloggyOutputStream d = new FloggyOutputStream();
		SerializationManager.writeString(d, name);
		SerializationManager.writeString(d, description);
		SerializationManager.writeDate(d, startTime);
		SerializationManager.writePersistable(d, "se.jalrizo.mobile.dm80.data.Personnel", personnel);
		d.writeInt(expectedDuration);
		d.flush();
		return d.toByteArray();
	}

	public void __deserialize(byte[] source, boolean refreshChilds) throws java.lang.Exception {
		DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(source));
		name = SerializationManager.readString(dataInputStream);
		description = SerializationManager.readString(dataInputStream);
		startTime = SerializationManager.readDate(dataInputStream);
		personnel = (Personnel) SerializationManager.readPersistable(dataInputStream, new Personnel(), refreshChilds);
		expectedDuration = dataInputStream.readInt();
		dataInputStream.close();
	}

	public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {
	}

	/**
	 * Returns null for any field name, so no field supplies an index value.
	 */
	public java.lang.Object __getIndexValue(java.lang.String fieldName) {
		return null;
	}
}
