/*
 * Declares one access point to the app's storage objects, plus upgrade and deletion of stored
 * non-settings data; Session reaches person info storage through it at logout.
 */
package se.jalrizo.mobile;

import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.storage.PersonInfoStorage;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.storage.UserStorage;
import se.jalrizo.mobile.storage.VisitStorage;

public interface SmStorageFacade {
	public void upgradeIfNeeded();
	
	public void deleteAllStoredNonSettingsData();
	
	public PersonInfoStorage getPersonInfoStorage();
	
	public SettingsStorage getSettingsStorage();
	
	public AlarmInfoStorage getAlarmInfoStorage();

	public VisitStorage getVisitStorage();

	public UserStorage getUserStorage();
}
