package se.jalrizo.mobile.util;

import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;

/**
 * Deletes the persistables that a parent holds, so that deleting the parent cascades to them.
 */
public class FloggyUtil {

    /** Takes a persistable, an array of them, or a Vector of them; null and other objects are passed over. */
    public static void deletePersistable(final Object o) {
        // Arrays and Vectors are walked recursively, so nested arrays and Vectors are deleted too.
        if (o instanceof Object[]) {
            final Object[] array = (Object[]) o;
            for (int i = 0; i < array.length; i++) {
                deletePersistable(array[i]);
            }
        } else if (o instanceof Vector) {
            deleteVectorWithPersistables((Vector) o);
        } else if (o instanceof Persistable) {
            try {
                PersistableManager.getInstance().delete((Persistable) o);
            } catch (final FloggyException e) {
                // A failed delete is logged and the remaining ones still go on.
                EventLog.addError("Failed deleting " + o, e);
            }
        }
    }

    public static void deleteVectorWithPersistables(final Vector v) {
        // Null means nothing to delete.
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                deletePersistable(v.elementAt(i));
            }
        }
    }
}
