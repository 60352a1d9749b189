/*
 * Keeps a version string, the constant "14", in record 1 of the RMS store named Version. The
 * constructor reads that record once into storedVersion and leaves it null when the store or the
 * record cannot be read. isVersionStored and isStoredVersionCurrent answer only from that cached
 * value, and storeVersion writes the expected string and updates the cache when the write
 * succeeds.
 */
package se.jalrizo.mobile.storage;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class VersionStorage {

	private String storedVersion;
	private final static String expectedVersion = "14";
	private final static String STORE_NAME = "Version";

	public VersionStorage() {
		RecordStore recordStore = null;
		try {
			// With false, a missing store throws RecordStoreNotFoundException, which is caught
			// below, so storedVersion stays null.
			recordStore = RecordStore.openRecordStore(STORE_NAME, false);
			// The bytes are decoded with the platform default encoding, the same one getBytes uses
			// in storeVersion.
			storedVersion = new String(recordStore.getRecord(1));
		} catch (RecordStoreFullException e) {
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e1) {
			} catch (RecordStoreException e2) {
			}
		}
	}

	public boolean isStoredVersionCurrent() {
		return expectedVersion.equals(storedVersion);
	}

	/**
	 * Writes record 1, the one the constructor reads, adding it when the store has none.
	 */
	public void storeVersion() {
		RecordStore recordStore = null;
		byte[] dataToStore = expectedVersion.getBytes();
		try {
			recordStore = RecordStore.openRecordStore(STORE_NAME, true);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, dataToStore, 0, dataToStore.length);
			} else {
				recordStore.addRecord(dataToStore, 0, dataToStore.length);
			}
			// Set only after the write succeeds; a failed write keeps the value read earlier.
			storedVersion = expectedVersion;
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}

	public boolean isVersionStored() {
		return storedVersion != null;
	}
}
