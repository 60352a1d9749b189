/*
 * Records locks with a person, maps a lock address to a person key, and lists the recommended
 * versions and the locks that need each one.
 */
package se.jalrizo.mobile.lock;

import java.util.Enumeration;

import se.jalrizo.mobile.dm80.data.PersonInfo;

public interface LockStorage {
	public void addLockInfo(Lock lockObject, PersonInfo person);

	public String personKeyByBtAddress(String deviceAddress);

	public Enumeration getNewRecommendedVersions();

	public Enumeration getLockAddressesThatNeedUpdateByVersion(String version);
}
