/*
 * Stores and looks up firmware signature bytes, one for each pair of lock address and firmware
 * version.
 */
package se.jalrizo.mobile.lock;

public interface LockFirmwareSignatureStorage {
	public void storeSignature(String lockBtAddress, FirmwareVersion version, byte[] signature) throws StorageException;
	public byte[] getSignature(String lockBtAddress, FirmwareVersion version) throws StorageException;
	public boolean containsSignature(String lockBtAddress, FirmwareVersion version);
}
