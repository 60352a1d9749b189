/*
 * Keeps firmware images, their checksums and per-lock signatures in three separate record stores.
 * Firmware and checksum records use the same key, the version string, so deleteUnneededFirmware
 * removes both together. A signature key is the lock address followed by the version target, so
 * pruning by address prefix drops every signature a lock has. Checksums are written as four-byte
 * ints through DataOutputStream and read back with readInt.
 */
package se.jalrizo.mobile.lock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import se.jalrizo.mobile.EventLog;

public class LockFirmwareRecordStoreStorage implements LockFirmwareStorage, LockFirmwareSignatureStorage {
	/**
	 * containsFirmware looks up version.toString(), so that form must match the Version text
	 * LockFirmwareXmlParser stores the image under.
	 */
	private HashRecordStoreStorage firmwareRecordStorage = new HashRecordStoreStorage("LFD");
	private HashRecordStoreStorage checksumRecordStorage = new HashRecordStoreStorage("LFC");
	private HashRecordStoreStorage signatureRecordStorage = new HashRecordStoreStorage("LFS");

	public OutputStream getLockFirmwareOutputStream(String key) throws StorageException {
		return firmwareRecordStorage.getOutputStream(key);
	}

	public InputStream getLockFirmwareInputStream(String key) throws StorageException {
		return firmwareRecordStorage.getInputStream(key);
	}

	public Vector getStoredFirmwareNames() {
		return firmwareRecordStorage.getStoredKeys();
	}

	public void storeChecksum(String key, int checksum) throws StorageException {
		DataOutputStream os = new DataOutputStream(checksumRecordStorage.getOutputStream(key));
		try {
			os.writeInt(checksum);
		} catch(IOException e) {
			throw new StorageException(e);
		} finally {
			try {
				os.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * If fewer than four bytes are stored, readInt throws EOFException, which reaches the caller
	 * as a StorageException.
	 */
	public int getChecksum(String key) throws StorageException {
		DataInputStream is = new DataInputStream(checksumRecordStorage.getInputStream(key));
		try {
			return is.readInt();
		} catch(IOException e) {
			e.printStackTrace();
			throw new StorageException(e);
		} finally {
			try {
				is.close();
			} catch(IOException e) {
				e.printStackTrace();
			}
		}
	}

	public boolean containsFirmware(FirmwareVersion version) {
		return firmwareRecordStorage.containsKey(version.toString());
	}

	public void storeSignature(String lockBtAddress, FirmwareVersion version, byte[] signature) throws StorageException {
		String key = createSignatureKey(lockBtAddress, version);
		signatureRecordStorage.storeBytes(key, signature);
	}

	public byte[] getSignature(String lockBtAddress, FirmwareVersion version) throws StorageException {
		String key = createSignatureKey(lockBtAddress, version);
		// getBytes fills a fixed 16-byte buffer, and that buffer is returned to the caller.
		byte[] signature = new byte[16];
		signatureRecordStorage.getBytes(key, signature);
		return signature;
	}

	public boolean containsSignature(String lockBtAddress, FirmwareVersion version) {
		return signatureRecordStorage.containsKey(createSignatureKey(lockBtAddress, version));
	}

	/**
	 * Only the version's target goes into the key, so two versions with the same target map to the
	 * same signature entry for a lock.
	 */
	private String createSignatureKey(String lockBtAddress, FirmwareVersion version) {
		return lockBtAddress + version.getTarget();
	}

	/**
	 * Returns true at the first version with no stored firmware; an empty enumeration gives false.
	 */
	public boolean isMissingRecommendedVersions(Enumeration newRecommendedVersions) {
		while (newRecommendedVersions.hasMoreElements()) {
			String versionString = (String) newRecommendedVersions.nextElement();
			if (!containsFirmware(FirmwareVersion.parse(versionString))) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Keeps each stored name that appears in neededVersions and deletes the rest. For example,
	 * with A, B and C stored and B and D needed, A and C are deleted and D is ignored.
	 */
	public void deleteUnneededFirmware(Enumeration neededVersions) {
		Vector storedFirmwareNames = firmwareRecordStorage.getStoredKeys();
		while (neededVersions.hasMoreElements()) {
			String neededVersion = (String) neededVersions.nextElement();
			if (storedFirmwareNames.contains(neededVersion)) {
				storedFirmwareNames.removeElement(neededVersion);
			}
		}

		Enumeration storedFirmwareNamesEnumeration = storedFirmwareNames.elements();
		while (storedFirmwareNamesEnumeration.hasMoreElements()) {
			String unneededVersion = (String) storedFirmwareNamesEnumeration.nextElement();
			// Firmware and checksum deletions are tried separately, so a failure is logged and the
			// other deletion and the remaining versions still go ahead.
			try {
				firmwareRecordStorage.delete(unneededVersion);
				EventLog.add("Deleted unneeded firmware: " + unneededVersion);
			} catch (StorageException e) {
				EventLog.addError("Failed to delete firmware: " + unneededVersion, e);
			}
			try {
				checksumRecordStorage.delete(unneededVersion);
				EventLog.add("Deleted unneeded firmware checksum: " + unneededVersion);
			} catch (StorageException e) {
				EventLog.addError("Failed to delete firmware checksum: " + unneededVersion, e);
			}
		}
	}

	public void deleteUnneededSignatures(Enumeration neededKeyPrefixes) {
		try {
			// Keys start with the lock address, so passing the addresses keeps every signature of
			// those locks and removes all others.
			signatureRecordStorage.deleteStoresNotPrefixedBy(neededKeyPrefixes);
			EventLog.add("Deleted unneeded signatures.");
		} catch (StorageException e) {
			EventLog.addError("Failed to delete signatures.", e);
		}
	}

}
