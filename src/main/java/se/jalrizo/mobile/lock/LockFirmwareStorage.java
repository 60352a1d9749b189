/*
 * Storage for firmware images as streams under a string key, with a separate int checksum under
 * the same key, and a check for whether any recommended versions are missing.
 */
package se.jalrizo.mobile.lock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public interface LockFirmwareStorage {
	public OutputStream getLockFirmwareOutputStream(String key) throws StorageException;

	public InputStream getLockFirmwareInputStream(String key) throws StorageException;

	public Vector getStoredFirmwareNames();

	public void storeChecksum(String key, int checksum) throws StorageException;
	public int getChecksum(String key) throws StorageException;

	public boolean isMissingRecommendedVersions(Enumeration newRecommendedVersions);
}
