package se.jalrizo.mobile.lock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Keeps one byte array per string key, each in its own RecordStore. Keys can be longer than a
 * store name may be, so the store is named by the prefix and the key's hash; record 1 holds the key
 * itself and the data follows in records of at most RECORD_SIZE bytes.
 */
public class HashRecordStoreStorage {
	private static final int KEY_RECORD_ID = 1;
	private static final int RECORD_SIZE = 4096;

	private String prefix;

	public HashRecordStoreStorage(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * Different keys can share a hash and so a store name; record 1 tells which key a store holds.
	 */
	private String storeName(String key) {
		return prefix + Integer.toHexString(key.hashCode());
	}

	/**
	 * The data written reaches the store when the stream is closed; it replaces what was stored
	 * under the key before.
	 */
	public OutputStream getOutputStream(final String key) throws StorageException {
		// Nothing is stored until close; each close stores all bytes written so far again.
		return new ByteArrayOutputStream() {
			public void close() throws IOException {
				storeBytes(key, toByteArray());
			}
		};
	}

	public InputStream getInputStream(String key) throws StorageException {
		RecordStore rs = null;
		try {
			rs = openStoreOf(key);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// Data records are read in ID order, from 2 up to the highest ID given out; storeBytes
			// makes them consecutive.
			for (int id = KEY_RECORD_ID + 1; id < rs.getNextRecordID(); id++) {
				byte[] record = rs.getRecord(id);
				// getRecord gives null for a record with no data; such a record adds nothing.
				if (record != null) {
					data.write(record, 0, record.length);
				}
			}
			return new ByteArrayInputStream(data.toByteArray());
		} catch (RecordStoreException e) {
			throw new StorageException(e);
		} finally {
			close(rs);
		}
	}

	public void storeBytes(String key, byte[] data) throws StorageException {
		String name = storeName(key);
		RecordStore rs = null;
		try {
			// Deleted first so the new store starts its record IDs at 1, putting the key at
			// KEY_RECORD_ID.
			deleteIfExists(name);
			rs = RecordStore.openRecordStore(name, true);
			byte[] keyBytes = key.getBytes("UTF-8");
			rs.addRecord(keyBytes, 0, keyBytes.length);
			// 10000 bytes become records of 4096, 4096 and 1808 (IDs 2 to 4); empty data stores
			// only the key.
			for (int offset = 0; offset < data.length; offset += RECORD_SIZE) {
				rs.addRecord(data, offset, Math.min(RECORD_SIZE, data.length - offset));
			}
		} catch (RecordStoreException e) {
			throw new StorageException(e);
		} catch (IOException e) {
			throw new StorageException(e);
		} finally {
			close(rs);
		}
	}

	/**
	 * Fills buffer from the start of the stored data; a shorter entry leaves the rest untouched.
	 */
	public void getBytes(String key, byte[] buffer) throws StorageException {
		DataInputStream is = new DataInputStream(getInputStream(key));
		try {
			int read = 0;
			while (read < buffer.length) {
				int count = is.read(buffer, read, buffer.length - read);
				if (count < 0) {
					break;
				}
				read += count;
			}
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	public boolean containsKey(String key) {
		// False when there is no store, record 1 can't be read, or the store holds another key
		// with the same hash.
		return key.equals(storedKey(storeName(key)));
	}

	/**
	 * The original keys of all entries in this storage.
	 */
	public Vector getStoredKeys() {
		Vector keys = new Vector();
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].startsWith(prefix)) {
					String key = storedKey(names[i]);
					if (key != null) {
						keys.addElement(key);
					}
				}
			}
		}
		return keys;
	}

	public void delete(String key) throws StorageException {
		try {
			RecordStore.deleteRecordStore(storeName(key));
		} catch (RecordStoreException e) {
			throw new StorageException(e);
		}
	}

	/**
	 * Deletes every entry whose key starts with none of the given prefixes.
	 */
	public void deleteStoresNotPrefixedBy(Enumeration keyPrefixes) throws StorageException {
		// Copied first because the prefixes are gone through once per stored key. With no prefixes
		// every entry is deleted.
		Vector prefixes = new Vector();
		while (keyPrefixes.hasMoreElements()) {
			prefixes.addElement(keyPrefixes.nextElement());
		}
		Enumeration keys = getStoredKeys().elements();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			boolean isNeeded = false;
			for (int i = 0; i < prefixes.size() && !isNeeded; i++) {
				isNeeded = key.startsWith((String) prefixes.elementAt(i));
			}
			if (!isNeeded) {
				// A failed delete throws and stops the loop; the entries after it are kept.
				delete(key);
			}
		}
	}

	private RecordStore openStoreOf(String key) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(storeName(key), false);
		try {
			String stored = readKey(rs);
			if (!key.equals(stored)) {
				throw new RecordStoreException("Store " + storeName(key) + " holds key " + stored + ", not " + key);
			}
			return rs;
		} catch (RecordStoreException e) {
			// The caller never gets rs on failure, so it is closed here.
			close(rs);
			throw e;
		}
	}

	private String storedKey(String storeName) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, false);
			return readKey(rs);
		} catch (RecordStoreException e) {
			return null;
		} finally {
			close(rs);
		}
	}

	private static String readKey(RecordStore rs) throws RecordStoreException {
		try {
			return new String(rs.getRecord(KEY_RECORD_ID), "UTF-8");
		} catch (IOException e) {
			throw new RecordStoreException(e.getMessage());
		}
	}

	private static void deleteIfExists(String name) throws RecordStoreException {
		// Listed first because deleting a store that doesn't exist throws.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				RecordStore.deleteRecordStore(name);
			}
		}
	}

	private static void close(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
	}
}
