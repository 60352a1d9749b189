package se.jalrizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kalmeo.kuix.core.KuixCanvas;
import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

/**
 * Jobs that span starts of the application: each start runs MicroEmulator and the MIDlet in a class
 * loader of their own (to the app a new process), on MicroEmulator's file record stores under a
 * home folder kept between the starts of one test.
 */
public class RestartTest {

    /**
     * Descriptor passed to every start's emulator. It is written once per class and holds only the
     * MIDlet name, version and vendor.
     */
    private static File jad;

    @BeforeClass
    public static void centralAndDescriptor() throws Exception {
        AppHarness.startCentral();
        jad = File.createTempFile("tmmobile", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: TmMobile\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: test\n");
        w.close();
    }

    /** PushRegistry as MicroEmulator asks for it: records the alarms the MIDlet registers. */
    public static class PushAlarms implements PushRegistryDelegate, Implementation {
        /**
         * Each class loader has its own copy of this static list, so a start's alarms are read
         * through that start's loader (see alarms()). The list is synchronized, so adds and reads
         * need no other lock.
         */
        public static final List<Long> IN_MILLIS = Collections.synchronizedList(new ArrayList<Long>());
        public static String midlet;

        /**
         * Stores the alarm as an offset from now: an alarm set 3000 ms ahead reads 3000 or a
         * little less, depending on how long the call took. Returning 0 reports that no earlier
         * alarm was set.
         */
        public long registerAlarm(String midletClass, long time) {
            midlet = midletClass;
            IN_MILLIS.add(time - System.currentTimeMillis());
            return 0;
        }

        /**
         * Inbound connections play no part here. Nothing is stored, none are listed and lookups
         * give null.
         */
        public void registerConnection(String connection, String midletClass, String filter) {
        }

        public boolean unregisterConnection(String connection) {
            return false;
        }

        public String[] listConnections(boolean available) {
            return new String[0];
        }

        public String getMIDlet(String connection) {
            return null;
        }

        public String getFilter(String connection) {
            return null;
        }
    }

    /** One start of the application. */
    static final class Start {
        /**
         * Loader of this start; every app and emulator class this start uses is reached through
         * it.
         */
        final ClassLoader loader;

        /**
         * The order matters. user.home must point at the shared folder before the emulator starts,
         * since its file record stores live under it. The PushAlarms instance must be registered
         * before Headless.main starts the MIDlet, so that the MIDlet's alarm registrations reach
         * it.
         */
        Start(File home) throws Exception {
            System.setProperty("user.home", home.getPath());
            List<URL> urls = new ArrayList<URL>();
            // Rebuilds the class path as URLs so that the new loader defines every class itself
            // instead of delegating to the test's loader.
            for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
                urls.add(new File(path).toURI().toURL());
            }
            // With the platform loader as parent, no class from the class path is shared with the
            // test or with other starts, so each start gets fresh statics.
            loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
            // The interface and the implementation are both taken from this loader, so the
            // instance fits the interface that this start's emulator looks up.
            Class<?> delegate = loader.loadClass(PushRegistryDelegate.class.getName());
            call("org.microemu.microedition.ImplFactory", "register", delegate,
                    loader.loadClass(PushAlarms.class.getName()).newInstance());
            // The cast to Object makes the String array a single varargs argument rather than the
            // argument list itself.
            call("org.microemu.app.Headless", "main", (Object) new String[] {"--usesystemclassloader", "--rms", "file",
                "--propertiesjad", jad.getPath(), TmMIDlet.class.getName()});
        }

        /**
         * Invokes the first public static method of that name whose parameters fit the arguments.
         * With overloads, which one matches first depends on the order getMethods returns. If none
         * fits, NoSuchMethodException is thrown.
         */
        Object call(String className, String method, Object... args) throws Exception {
            for (Method m : loader.loadClass(className).getMethods()) {
                if (m.getName().equals(method) && fits(m.getParameterTypes(), args)) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        }

        /**
         * The counts must match, and each reference parameter must accept its argument, with null
         * fitting any of them. Primitive parameters are not checked. For example, app("key",
         * KUIX_KEY_FIRE) passes an Integer for an int parameter and is accepted here; a wrong
         * boxed type would fail only at invoke.
         */
        private static boolean fits(Class<?>[] types, Object[] args) {
            for (int i = 0; i < types.length && types.length == args.length; i++) {
                if (!types[i].isPrimitive() && args[i] != null && !types[i].isInstance(args[i])) {
                    return false;
                }
            }
            return types.length == args.length;
        }

        /** An AppHarness method, on this start. */
        Object app(String method, Object... args) throws Exception {
            // Goes to this start's own copy of AppHarness, with its own statics, not the one the
            // test class uses.
            return call(AppHarness.class.getName(), method, args);
        }

        /** A static String of the app (a command or a text), as this start has it. */
        String string(Class<?> of, String field) throws Exception {
            // Reads the constant from this start's copy of the class.
            return (String) loader.loadClass(of.getName()).getField(field).get(null);
        }

        void command(String name) throws Exception {
            // The command is named by its TmCmd field, for example "Logout"; the text sent is that
            // field's value.
            app("command", string(TmCmd.class, name));
        }

        String log() throws Exception {
            return call(EventLog.class.getName(), "getInstance").toString();
        }

        /** The alarm sound was started (or, where the machine has no audio line, tried). */
        boolean alarmSounded() throws Exception {
            // players is a private static list, so it is read through setAccessible. A non-empty
            // list means a sound player was created.
            Field players = loader.loadClass("org.microemu.MIDletBridge").getDeclaredField("players");
            players.setAccessible(true);
            return log().indexOf("Failed to play sound.") >= 0 || !((List<?>) players.get(null)).isEmpty();
        }

        @SuppressWarnings("unchecked")
        List<Long> alarms() throws Exception {
            // The unchecked cast holds because Long comes from the platform loader and is the same
            // class on both sides.
            return (List<Long>) loader.loadClass(PushAlarms.class.getName()).getField("IN_MILLIS").get(null);
        }

        /** The platform closes the MIDlet (destroyApp(true)), as when the phone shuts it. */
        void closedByThePhone() throws Exception {
            // destroyApp(true) is unconditional, so the MIDlet cannot refuse, as on a phone
            // shutting it.
            Object midlet = call(TmMIDlet.class.getName(), "get");
            Object access = call("org.microemu.MIDletBridge", "getMIDletAccess", midlet);
            loader.loadClass("org.microemu.MIDletAccess").getMethod("destroyApp", boolean.class).invoke(access, true);
        }

        /** A key press that ends the MIDlet (and with it the UI worker): nothing is waited for after it. */
        void lastKey(final int kuixKey) throws Exception {
            // Runs on the app's UI worker and sends the key straight to the canvas. The Runnable
            // type belongs to the platform, so the lambda passes the fits check in the other
            // loader. Checked exceptions are wrapped because Runnable cannot throw them.
            app("onWorker", (Runnable) () -> {
                try {
                    Object canvas = call("org.kalmeo.kuix.core.Kuix", "getCanvas");
                    canvas.getClass().getMethod("processKuixKeyEvent", byte.class, int.class).invoke(canvas,
                            KuixCanvas.KEY_PRESSED_EVENT, kuixKey);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }

        /**
         * The key sequence that exits from the login page. The final FIRE goes through lastKey
         * because the exit ends the MIDlet and nothing may be waited on after it.
         */
        void exitFromTheLoginMenu() throws Exception {
            app("key", KuixCanvas.KUIX_KEY_SOFT_RIGHT);
            app("key", KuixCanvas.KUIX_KEY_DOWN);
            lastKey(KuixCanvas.KUIX_KEY_FIRE);
        }
    }

    /**
     * A new empty folder for each test, so no test sees another test's stores.
     */
    private static File home() throws Exception {
        return Files.createTempDirectory("tmhome").toFile();
    }

    /**
     * Walks the folder tree and collects each ".rs" file name without its three-character suffix;
     * "x.rs" becomes "x". The list is sorted so it can be compared with a fixed list.
     */
    private static List<String> recordStores(File dir) {
        List<String> names = new ArrayList<String>();
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                names.addAll(recordStores(f));
            } else if (f.getName().endsWith(".rs")) {
                names.add(f.getName().substring(0, f.getName().length() - 3));
            }
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void savedSettingsMakeTheNextStartShowTheLoginPage() throws Exception {
        File home = home();
        Start first = new Start(home);
        first.app("saveSettings", AppHarness.PHONE, AppHarness.centralAddress(), "127.0.0.1:1");
        first.exitFromTheLoginMenu();
        Start next = new Start(home);
        next.app("waitForPage", "LoginPage");
        next.app("login", "anna", "anna123");
        next.app("waitForPage", "TeamPage");
    }

    /**
     * Accepts offsets in (2000, 3000]. An alarm set 3 s ahead reads at most 3000 ms and loses a
     * little to the time the registration took; a value of 2000 or less fails.
     */
    private static void assertAbout3sAhead(long millis) {
        assertTrue(millis + " ms", millis > 2000 && millis <= 3000);
    }

    @Test
    public void autoRestartWakesWithTheAlarmSoundUntilLogout() throws Exception {
        File home = home();
        Start first = new Start(home);
        first.app("saveSettings", AppHarness.PHONE, AppHarness.centralAddress(), "127.0.0.1:1");
        first.app("login", "erik", "erik123");
        first.app("waitForPage", "TeamPage");
        // Start mode 1: the MIDlet has itself woken 3 s on, at login and again whenever it is closed.
        assertEquals(1, first.alarms().size());
        assertAbout3sAhead(first.alarms().get(0));
        first.closedByThePhone();
        // Closing by the phone registers a second alarm, again about 3 s ahead.
        assertEquals(2, first.alarms().size());
        assertAbout3sAhead(first.alarms().get(1));
        // The MIDlet named in the registration is read from the first start's copy of PushAlarms.
        assertEquals(TmMIDlet.class.getName(), first.loader.loadClass(PushAlarms.class.getName()).getField("midlet").get(null));

        // A new start on the same home stands for the wake-up that the alarm causes.
        Start woken = new Start(home);
        woken.app("waitForPage", "LoginPage");
        assertTrue(woken.alarmSounded());
        woken.app("login", "erik", "erik123");
        woken.app("waitForPage", "TeamPage");
        woken.command("Logout");
        woken.command("ReallyLogout");
        woken.app("waitForPage", "LoginPage");
        woken.exitFromTheLoginMenu();
        // This counts only this start's registrations: the exit after the logout registers one
        // more alarm, which drives the next start.
        assertEquals(1, woken.alarms().size());

        // Logged out (start mode 2): the next wake-up ends the MIDlet at once and clears the mode.
        Start afterLogout = new Start(home);
        // pageName gives null because the woken MIDlet ended before any page was shown.
        assertNull(afterLogout.call(AppHarness.class.getName(), "pageName"));
        assertTrue(afterLogout.log().indexOf("Finished destroying.") >= 0);
        assertFalse(afterLogout.log().indexOf("Showing") >= 0);
        // No alarm is registered on this start, so the mode is cleared.
        assertTrue(afterLogout.alarms().isEmpty());

        // A start that follows the cleared mode shows the login page without sounding the alarm.
        Start normal = new Start(home);
        normal.app("waitForPage", "LoginPage");
        assertFalse(normal.alarmSounded());
    }

    @Test
    public void personsStoredBeforeThePhoneClosedTheAppAreOfferedAfterAnOfflineLogin() throws Exception {
        File home = home();
        Start first = new Start(home);
        first.app("saveSettings", AppHarness.PHONE, AppHarness.centralAddress(), "127.0.0.1:1");
        first.app("loginWithTeam", "anna", "anna123", "PlannedVisitsPage");
        first.app("waitForPersonInfo");
        first.closedByThePhone();

        // The central is shared by all starts, so it is brought back in the finally block even if
        // an assertion fails.
        AppHarness.central.setDown(true);
        try {
            Start next = new Start(home);
            next.app("login", "anna", "anna123");
            // The lambda is cast to BooleanSupplier, a platform type, so it matches waitFor's
            // parameter in the other loader; the Long timeout fits the primitive parameter
            // unchecked.
            next.app("waitFor", "the offline login", (BooleanSupplier) () -> {
                try {
                    return "PlannedVisitsPage".equals(next.app("pageName"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }, 60000L);
            next.app("idle");
            // The unplanned visit command appears only once the team's person register is
            // available.
            assertNotNull("the unplanned visit command", next.app("widget", next.string(TmCmd.class, "NewUnplannedVisit")));
        } finally {
            AppHarness.central.setDown(false);
        }
    }

    @Test
    public void resetStorageFromAnyPageKeepsOnlyTheSettings() throws Exception {
        File home = home();
        Start first = new Start(home);
        first.app("saveSettings", AppHarness.PHONE, AppHarness.centralAddress(), "127.0.0.1:1");
        first.app("login", "anna", "anna123");
        first.app("waitForPage", "TeamPage");
        // Logging in creates more than four record stores, so the reset below has something to
        // remove.
        assertTrue(recordStores(home).toString(), recordStores(home).size() > 4);
        // The long key press on this start opens the confirmation whose text is checked next; the
        // expected text carries a trailing newline.
        first.app("longKey", KuixCanvas.KUIX_KEY_0 << 7);
        assertEquals(first.string(se.jalrizo.mobile.ui.Texts.class, "ALERT_RESET_STORAGE_CONFIRMATION") + "\n",
                first.app("popupText"));
        // Confirming goes through lastKey because the reset ends the MIDlet.
        first.lastKey(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        // Floggy's own store is still open while the others go; the next start's upgrade check drops it.
        assertEquals(Arrays.asList("FloggyProperties", "StoredSettings1446240772"), recordStores(home));

        // The next start, on the stores that the reset left.
        Start next = new Start(home);
        next.app("waitForPage", "LoginPage");
        // The user list went with the rest: anna, who logged in, is not offered.
        assertFalse(next.app("screenText").toString().indexOf("anna") >= 0);
    }
}
