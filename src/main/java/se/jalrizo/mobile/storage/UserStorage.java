/*
 * Loads the stored User list through Floggy and trims it to five entries, deleting the others from
 * storage. loadUserList fetches the users sorted by name with UserComparator, copies up to five
 * from the end of the sorted set into a new Vector and deletes the rest. On any exception it
 * deletes all stored users and returns an empty Vector.
 */
package se.jalrizo.mobile.storage;

import java.util.Vector;

import javax.microedition.rms.RecordComparator;

import net.sourceforge.floggy.persistence.Comparator;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.User;

public class UserStorage {
	
	public static UserStorage get() {
		return TmMIDlet.get().getStorageFacade().getUserStorage();
	}
	public Vector loadUserList()  {
		try {
			ObjectSet objectSet = PersistableManager.getInstance().find(userClass == null ? userClass = loadClass("se.jalrizo.mobile.data.User") : userClass, null, new UserComparator());
			// Keep at most five users from the end of the sorted set, delete the rest.
			int numberOfUsers = Math.min(objectSet.size(), 5);
			Vector users = new Vector(numberOfUsers);
			// Example with seven users named A to G: i starts at 6, the loop adds G, F, E, D and C
			// and leaves i at 1, then the while loop deletes B and A; the returned Vector runs in
			// descending name order.
			int i = objectSet.size()-1;
			for (int j = 0; j < numberOfUsers; j++) {
				users.addElement(objectSet.get(i));
				i--;
			}
			while (i >= 0) {
				PersistableManager.getInstance().delete(objectSet.get(i));
				i--;
			}
			return users;
		} catch (Exception e) {
			EventLog.addError("Failed to load stored users.", e);
			try {
				// Only FloggyException from this cleanup is caught; a NoClassDefFoundError from
				// loadClass still propagates.
				PersistableManager.getInstance().deleteAll(userClass == null ? userClass = loadClass("se.jalrizo.mobile.data.User") : userClass);
			} catch (FloggyException e1) {
				EventLog.addError("Failed to delete all stored users.", e1);
			}
			return new Vector();
		}
	}
	
	class UserComparator implements Comparator {

		public int compare(Persistable o1, Persistable o2) {
			User user1 = (User) o1;
			User user2 = (User) o2;
			// Throws if either user's name is null.
			// RMS comparators answer PRECEDES, EQUIVALENT or FOLLOWS, not any int.
			int c = user1.name.compareTo(user2.name);
			return c < 0 ? RecordComparator.PRECEDES
					: (c > 0 ? RecordComparator.FOLLOWS : RecordComparator.EQUIVALENT);
		}
		
	}
	static Class userClass;
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
}
