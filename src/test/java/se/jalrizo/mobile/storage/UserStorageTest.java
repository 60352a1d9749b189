/*
 * Saves seven users straight through Floggy's PersistableManager on the app's worker, then loads
 * them through UserStorage. The test expects the list to hold only the five greatest names, in
 * falling order. It also expects the store itself to be cut down to those five.
 */
package se.jalrizo.mobile.storage;

import static org.junit.Assert.assertEquals;
import static se.jalrizo.mobile.AppHarness.onWorker;
import static se.jalrizo.mobile.AppHarness.startApp;

import java.util.Vector;

import net.sourceforge.floggy.persistence.PersistableManager;

import org.junit.Test;

import se.jalrizo.mobile.data.User;

/** Users in MicroEmulator's RMS, through the metadata the build wove into Floggy. */
public class UserStorageTest {

    @Test
    public void keepsTheFiveLastUsersByNameAndDeletesTheRest() throws Exception {
        startApp();
        onWorker(() -> {
            try {
                // The names are saved in scrambled order; sorted from highest they run g, f, e, d,
                // c, b, a, so keeping five gives "gfedc" and leaves out a and b.
                String[] names = {"d", "a", "g", "c", "f", "b", "e"};
                for (String name : names) {
                    User u = new User();
                    u.name = name;
                    u.password = "x";
                    PersistableManager.getInstance().save(u);
                }
                Vector users = UserStorage.get().loadUserList();
                StringBuffer kept = new StringBuffer();
                for (int i = 0; i < users.size(); i++) {
                    kept.append(((User) users.elementAt(i)).name);
                }
                assertEquals("gfedc", kept.toString());
                // A second load must still give five.
                assertEquals(5, UserStorage.get().loadUserList().size());
                // The raw find over every User record must also give five, so the two left-out
                // users were deleted from the store and not just hidden from the list.
                assertEquals(5, PersistableManager.getInstance().find(User.class, null, null).size());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
