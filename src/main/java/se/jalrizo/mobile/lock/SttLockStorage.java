/*
 * Keeps the hashed person key for each lock's Bluetooth address and, for each recommended firmware
 * version string a lock lacks, the addresses of the locks that lack it. addLockInfo fills both
 * tables, and the getters read them back as a key per address, as version strings, or as the
 * addresses filed under them.
 */
package se.jalrizo.mobile.lock;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.dm80.data.PersonInfo;

public class SttLockStorage implements LockStorage {
	static SttLockStorage onlyInstance = null;
	/**
	 * A second addLockInfo for the same address replaces the earlier key.
	 */
	private Hashtable /* <BT-address, hashed personKey> */personKeysByBtAddress = new Hashtable();

	private HashtableWithVectors addressesByNewRecommendedVersion = new HashtableWithVectors();
	/**
	 * @return The only instance of this singleton.
	 */
	public static SttLockStorage get() {
		if (onlyInstance == null)
			onlyInstance = new SttLockStorage();
		return onlyInstance;
	}

	public void addLockInfo(Lock lock, PersonInfo personInfo) {
		String btAddress = lock.getLockAddress();
		String hashedPersonKey = personInfo.getKey();
		personKeysByBtAddress.put(btAddress, hashedPersonKey);

		// Only locks flagged for upgrade are recorded, once under each recommended version missing
		// from the installed list. A lock lacking two versions appears under both, and calling
		// again for the same lock appends its address again.
		if (lock.isUpgradeRecommended()) {
			Vector installedVersions = lock.getInstalledVersions();
			FirmwareVersion[] recommendedVersions = lock.getRecommendedVersions();
			for (int i = 0; i < recommendedVersions.length; i++) {
				FirmwareVersion version = recommendedVersions[i];
				if (!installedVersions.contains(version))
					addressesByNewRecommendedVersion.put(version.toString(), btAddress);
			}
		}
	}
	/**
	 * Get a person key previously added with {@link LockStorage#addLockInfo(Lock, PersonInfo)}.
	 * @return The person key, or null if none was added for the address.
	 */
	public String personKeyByBtAddress(String btAddress) {
		EventLog.add("Getting hashed personKey by address: " + btAddress);
		if (personKeysByBtAddress.containsKey(btAddress)) {
			EventLog.add("Found personKey: " + personKeysByBtAddress.get(btAddress));
			return (String) personKeysByBtAddress.get(btAddress);
		} else {
			return null;
		}
	}
	public Enumeration getNewRecommendedVersions() {
		return addressesByNewRecommendedVersion.getKeys();
	}
	public Enumeration getLockAddressesThatNeedUpdateByVersion(String version) {
		// This goes through HashtableWithVectors.get, so a version never recorded yields an empty
		// enumeration and also stores an empty entry, which getNewRecommendedVersions lists from
		// then on.
		return addressesByNewRecommendedVersion.get(version).elements();
	}
	public Enumeration getLockAddressesThatNeedUpdate() {
		// An address filed under several versions is returned once per version.
		return addressesByNewRecommendedVersion.getValues();
	}

	/**
	 * Multimap made of a Hashtable of Vectors, where each key's Vector is created on first use.
	 */
	static class HashtableWithVectors {
		Hashtable table = new Hashtable();
		HashtableWithVectors() {
		}
		public void put(String key, Object value) {
			get(key).addElement(value);
		}
		public Vector get(String key) {
			Vector vector = null;
			if (!table.containsKey(key)) {
				vector = new Vector();
				table.put(key, vector);
			} else {
				vector = (Vector) table.get(key);
			}
			return vector;
		}
		/**
		 * @return Enumeration of keys to be used with {@link HashtableWithVectors#get(String)}.
		 */
		public Enumeration getKeys() {
			return table.keys();
		}
		public Enumeration getValues() {
			return new Enumeration() {
				Enumeration vectorEnumeration = table.elements();
				Enumeration currentEnumeration;

				// Returns null rather than throwing once every vector is used up.
				public Object nextElement() {
					if (hasMoreElements())
						return currentEnumeration.nextElement();
					return null;
				}

				private boolean nextVectorHasMoreElements() {
					// Empty vectors are passed over, so later vectors are still reached.
					while (vectorEnumeration.hasMoreElements()) {
						currentEnumeration = ((Vector) vectorEnumeration.nextElement()).elements();
						if (currentEnumeration.hasMoreElements()) {
							return true;
						}
					}
					return false;
				}

				// currentEnumeration starts null, so the first call moves to the first non-empty
				// vector; later calls move on only when the current one is exhausted.
				public boolean hasMoreElements() {
					if (currentEnumeration == null) {
						return nextVectorHasMoreElements();
					} else {
						return currentEnumeration.hasMoreElements() ? true : nextVectorHasMoreElements();
					}
				}
			};
		}
	}
}
