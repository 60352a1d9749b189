/*
 * Loads, saves and deletes the app's StoredSettings through Floggy, and can also read them
 * straight from a raw RMS record. getStoredSettings returns the first stored object, or a new
 * empty StoredSettings when none is stored or loading throws; after a throw it also deletes the
 * stored settings. extractSettingsFromStorage bypasses Floggy: it opens a fixed record store,
 * probes record 1 for where the two strings start, and then reads the server address and phone
 * number with readString. Both helpers expect the same layout for each string: a flag byte that is
 * 0 when a value follows, then the two-byte length and bytes that DataInput.readUTF reads.
 */
package se.jalrizo.mobile.storage;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.lock.util.Log;

public class SettingsStorage {

	public static SettingsStorage get() {
		// Returns the instance held by the MIDlet's storage facade rather than creating one.
		return TmMIDlet.get().getStorageFacade().getSettingsStorage();
	}

	public StoredSettings getStoredSettings() {

		try {
			ObjectSet objectSet = PersistableManager.getInstance().find(storedSettingsClass == null ? storedSettingsClass = loadClass("se.jalrizo.mobile.data.StoredSettings") : storedSettingsClass, null, null);
			if (objectSet.size() > 0) {
				EventLog.add("Found settings. "+objectSet.size());
				StoredSettings storedSettings = (StoredSettings) objectSet.get(0);
				System.out.println("Loaded:");
				System.out.println(storedSettings.getServerAddress());
				System.out.println(storedSettings.getPhoneNumber());
				return storedSettings;
			}
		} catch (Exception e) {
			EventLog.addError("Failed to get settings.", e);
			deleteAllStoredSettings();
		}
		// Reached when nothing is stored or after a failed load, so callers get an object rather
		// than null.
		return new StoredSettings();
	}
	
	public void setSettings(StoredSettings settings) {
		try {
			PersistableManager.getInstance().save(settings);
			EventLog.add("Saved settings. "+settings.getServerAddress());
		} catch (FloggyException e) {
			EventLog.addError("Failed to save settings.", e);
		}
	}
	
	public void deleteAllStoredSettings() {
		try {
			EventLog.add("Removing all stored settings...");
			PersistableManager.getInstance().deleteAll(storedSettingsClass == null ? storedSettingsClass = loadClass("se.jalrizo.mobile.data.StoredSettings") : storedSettingsClass);
		} catch (Exception e) {
			EventLog.addError("Failed to remove all stored settings.", e);
		}
	}
	
	public StoredSettings extractSettingsFromStorage() {
		StoredSettings storedSettings = new StoredSettings();
		RecordStore recordStore = null;
		try {
			// Passing false means the store is not created; if it is missing, openRecordStore
			// throws and the method returns the empty settings.
			recordStore = RecordStore.openRecordStore("StoredSettings1446240772", false);
			System.out.println("StoredSettings size: "+recordStore.getSize());
			System.out.println("StoredSettings records: "+recordStore.getNumRecords());
			System.out.println("StoredSettings record1 size: "+recordStore.getRecordSize(1));
			
			byte[] record = recordStore.getRecord(1);
			for (int i = 0; i < record.length; i++) {
				Log.debugByte(record[i]);
			}
			System.out.println();
			
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
			
			// Newer Floggy versions put a 4 byte header before the settings data.
			if (isCorrectSettingsDataStartIndex(record, 0)) {
				System.out.println("Settings are from Floggy < 1.4.");
			} else if (isCorrectSettingsDataStartIndex(record, 4)) {
				System.out.println("Settings are from Floggy >= 1.4.");
				dis.skipBytes(4);
			}
			// If neither probe matched, nothing was skipped and reading starts at offset 0.
			String serverAddress = readString(dis);
			storedSettings.setServerAddress(serverAddress);
			String phoneNumber = readString(dis);
			storedSettings.setPhoneNumber(phoneNumber);
			
		} catch (Exception e) {
			EventLog.addError("Failed extracting settings. ", e);
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreNotOpenException e) {
				} catch (RecordStoreException e) {
				}
			}
		}
		return storedSettings;
	}

	// True if two non-null strings starting at index fill the rest of the data exactly.
	private boolean isCorrectSettingsDataStartIndex(byte[] record, int index) {
		// Example: the bytes 0, 00 03, three characters, 0, 00 01, one character make ten bytes.
		// From index 0 the two skips consume all ten, available() is 0 and the result is true.
		// From index 4 the flag read lands on a character byte, which is not 0, so the check
		// fails.
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
			dis.skipBytes(index);
			// read() returns -1 at the end of the data, so a record shorter than expected also
			// fails this test.
			int read = dis.read();
			if (read != 0) {
				// The thrown Exception serves only to reach the catch that returns false.
				throw new Exception();
			}
			dis.skipBytes(dis.readShort());
			read = dis.read();
			if (read != 0) {
				throw new Exception();
			}
			dis.skipBytes(dis.readShort());
			return dis.available() == 0;
		} catch (IOException e) {
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	private String readString(DataInput dataInput) throws IOException {
		String readUTF = null;
		// readByte is signed; any nonzero flag leaves the result null and reads no string bytes.
		int n = dataInput.readByte();
		if (n == 0) {
			readUTF = dataInput.readUTF();
		}
		System.out.println("Read: "+readUTF);
		return readUTF;
	}
	static Class storedSettingsClass;
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
}
