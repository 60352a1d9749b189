/*
 * Gives access to the app's record-store-backed storage objects and can wipe stored data. Each
 * getter creates its storage object on first call and returns that same object afterwards.
 * upgradeIfNeeded asks VersionStorage whether the stored version is current and, if not, runs
 * deleteAllStoredNonSettingsData and then stores the current version.
 */
package se.jalrizo.mobile;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import net.sourceforge.floggy.persistence.impl.IndexManager;

import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.storage.PersonInfoStorage;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.storage.UserStorage;
import se.jalrizo.mobile.storage.VersionStorage;
import se.jalrizo.mobile.storage.VisitStorage;

public class SmStorageFacadeImpl implements SmStorageFacade {
	/**
	 * Each storage field starts null and is filled by its getter on first use.
	 */
	private SettingsStorage settingsStorage;
	private PersonInfoStorage personInfoStorage;
	private AlarmInfoStorage alarmInfoStorage;
	private VisitStorage visitStorage;
	private UserStorage userStorage;
	
	/** Wipe all stored non-settings data if the stored version isn't the current */
	public void upgradeIfNeeded() {
		VersionStorage s = new VersionStorage();
		if (s.isStoredVersionCurrent()) return;
		
		EventLog.add("Upgrade needed.");
		// The wipe runs before storeVersion, so the version is recorded even when the wipe returns
		// early.
		deleteAllStoredNonSettingsData();
		s.storeVersion();
	}

	
	/** Deletes application data, except settings and Phoniro stores */
	public void deleteAllStoredNonSettingsData() {
		EventLog.add("Resetting the storage.");
		//	Hold on to the settings
		StoredSettings settings = getSettingsStorage().extractSettingsFromStorage();
		
		// Floggy forgets its in-memory indexes, which it would otherwise write back over the deleted
		// stores when the app exits.
		IndexManager.reset();
		String[] storeNames = RecordStore.listRecordStores();
		// listRecordStores returns null when the suite has no record stores; the method then ends
		// here and the settings extracted above are not written back.
		if (storeNames == null) return;
		
		for (int i=0; i < storeNames.length; i++) {
			String s = storeNames[i];

			// Only stores whose name contains "Phoniro" are kept; every other store is deleted,
			// which is why the settings are held in memory and rewritten afterwards.
			if (s.indexOf("Phoniro") == -1) {
				EventLog.add("Deleting store: " + s);

				try {
					// A failed delete is only printed, and the loop goes on with the next store.
					RecordStore.deleteRecordStore(s);
				} catch (RecordStoreNotFoundException e) {
					e.printStackTrace();
				} catch (RecordStoreException e) {
					e.printStackTrace();
				}
			}
		}
		
		// When no settings were extracted, none are written back.
		if (settings != null) {
			EventLog.add("Saving settings.");
			getSettingsStorage().setSettings(settings);
		}
	}
	
	
	public final SettingsStorage getSettingsStorage() {
		if (settingsStorage == null)
			settingsStorage = new SettingsStorage();
		return settingsStorage;
	}
	
	public final PersonInfoStorage getPersonInfoStorage() {
		if (personInfoStorage == null)
			personInfoStorage = new PersonInfoStorage();
		return personInfoStorage;
	}
	
	public final AlarmInfoStorage getAlarmInfoStorage() {
		if (alarmInfoStorage == null)
			alarmInfoStorage = new AlarmInfoStorage();
		return alarmInfoStorage;
	}
	
	public final VisitStorage getVisitStorage() {
		if (visitStorage == null)
			visitStorage = new VisitStorage();
		return visitStorage;
	}
	
	public final UserStorage getUserStorage() {
		if (userStorage == null)
			userStorage = new UserStorage();
		return userStorage;
	}
}
