/*
 * Persists session settings through Floggy's PersistableManager, behind one lazily created
 * instance. storeSessionSettings deletes every stored SessionSettings before saving, so the
 * loaders normally find at most one object and return the first one, either unfiltered or matched
 * on its lastUser. Each method looks up the SessionSettings class once through loadClass and
 * caches it in a static field. Both loaders treat any load exception as a damaged store: they log
 * it, delete all session settings and return null, the same value they give when nothing is
 * stored.
 */
package se.jalrizo.mobile.storage;

import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.SessionSettings;
import se.jalrizo.mobile.data.User;

public class SessionStorage {
	static SessionStorage onlyInstance = null;
	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static SessionStorage get() {
		if (onlyInstance == null)
			onlyInstance = new SessionStorage();
		return onlyInstance;
	}
	public SessionSettings loadLastSessionSettings() {
		ObjectSet objectSet;
		try {
			objectSet = PersistableManager.getInstance().find(
					  sessionSettingsClass == null ?
							sessionSettingsClass = loadClass("se.jalrizo.mobile.SessionSettings") :
								sessionSettingsClass	
					, null, null);
			
			if (objectSet.size() > 0) {
				return (SessionSettings) objectSet.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			EventLog.addError("Failed to load session settings.", e);
			deleteAllSessionSettings();
			return null;
		}
			
	}
	public SessionSettings loadSessionSettings(User lastUser) {
		ObjectSet objectSet;
		try {
			objectSet = PersistableManager.getInstance().find(
					  sessionSettingsClass == null ?
							sessionSettingsClass = loadClass("se.jalrizo.mobile.SessionSettings") :
								sessionSettingsClass	
					, new UserFilter(lastUser) , null);
			
			if (objectSet.size() > 0) {
				return (SessionSettings) objectSet.get(0);
			} else {
				return null;
			}
		} catch (Exception e) {
			EventLog.addError("Failed to load session settings.", e);
			deleteAllSessionSettings();
			return null;
		}
			
	}
	
	public void storeSessionSettings(SessionSettings sessionSettings) {
		// Deleting first means a single SessionSettings is stored afterwards; if the save below
		// fails, none remain.
		deleteAllSessionSettings();
		try {
			// deleteAll leaves a stored object the id of its deleted record; -1 saves it anew.
			sessionSettings.__setId(-1);
			PersistableManager.getInstance().save(sessionSettings);
		} catch (Exception e) {
			EventLog.addError("Failed to save session settings.", e);
		}
	}
	
	public void deleteAllSessionSettings() {
		EventLog.add("Removing all session settings...");
		try {
			PersistableManager.getInstance().deleteAll(
					  sessionSettingsClass == null ?
							sessionSettingsClass = loadClass("se.jalrizo.mobile.SessionSettings") :
								sessionSettingsClass	
							);
		} catch (Exception e) {
			EventLog.addError("Failed to delete SessionSettings.", e);
		}		
	}
	
	class UserFilter implements Filter {
		User user;
		UserFilter(User user){
			this.user = user;
		}
		public boolean matches(Persistable persistable) {
			SessionSettings lastSettings = (SessionSettings) persistable;
			// Matching follows User.equals called on the filter's user, so a null user makes this
			// throw.
			return user.equals(lastSettings.lastUser);	
		}
		
	}
	/**
	 * Set by the first call that needs the class and reused by every later call.
	 */
	static Class sessionSettingsClass;
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			// NoClassDefFoundError is an Error, so the catch (Exception) blocks in the callers do
			// not trap it.
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
}
