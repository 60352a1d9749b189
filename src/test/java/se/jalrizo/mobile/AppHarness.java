package se.jalrizo.mobile;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.kuix.widget.Desktop;
import org.kalmeo.kuix.widget.TextField;
import org.kalmeo.kuix.widget.TextWidget;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

import dm80central.CentralData;
import dm80central.Dm80Central;
import se.jalrizo.mobile.ui.AbstractBasePage;

/**
 * Runs TmMIDlet as the phone runs it: in MicroEmulator (headless, memory RMS), with the DM80
 * central stand-in on a free loopback port. Each test class gets a JVM of its own (surefire
 * reuseForks=false), since the app keeps its state in singletons.
 */
public final class AppHarness {

    public static final String PHONE = "0701234567";
    public static Dm80Central central;

    private AppHarness() {
    }

    /** Starts the central stand-in from its shipped data file. */
    public static Dm80Central startCentral() throws Exception {
        return startCentral(new File("stubs/dm80central/central.txt"));
    }

    /** Starts the central stand-in from a data file, e.g. a test's changed copy of the shipped one. */
    public static Dm80Central startCentral(File data) throws Exception {
        // Kept in the static field, so centralAddress() always names the most recently started
        // central.
        central = new Dm80Central(CentralData.load(data), null);
        central.setOut(null);
        central.start(0, -1);
        return central;
    }

    /** A copy of the shipped data file with a test's change to its text; the central can reload it. */
    public static File centralData(UnaryOperator<String> change) throws IOException {
        // The change applies to the whole file text. The copy is read and written as UTF-8 and
        // removed when the JVM exits.
        File copy = File.createTempFile("central", ".txt");
        copy.deleteOnExit();
        String text = new String(Files.readAllBytes(new File("stubs/dm80central/central.txt").toPath()), "UTF-8");
        Files.write(copy.toPath(), change.apply(text).getBytes("UTF-8"));
        return copy;
    }

    public static String centralAddress() {
        return "127.0.0.1:" + central.getPort();
    }

    /** Starts the MIDlet with the given extra JAD lines ("Name: value") and waits for its first page. */
    public static void startApp(String... jadLines) throws Exception {
        File jad = File.createTempFile("tmmobile", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        // MIDlet-Name, MIDlet-Version and MIDlet-Vendor are mandatory JAD attributes. A test's
        // lines come after them.
        w.write("MIDlet-Name: TmMobile\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: test\n");
        for (String line : jadLines) {
            w.write(line + "\n");
        }
        // Closed, and so flushed, before the emulator reads the file.
        w.close();
        // With the system class loader, the MIDlet's classes are the test's own, so the test sees
        // the same singletons, such as TmMIDlet.get().
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(),
                TmMIDlet.class.getName()});
        // The check polls until the MIDlet exists and shows a page; startApp returns only after
        // that.
        waitFor("the first page", () -> TmMIDlet.get() != null && TmMIDlet.get().getCurrentPage() != null);
        idle();
    }

    /** First run: fills in the settings page and saves; the login page follows. */
    public static void saveSettings(String phone, String server1, String server2) throws Exception {
        waitForPage("SettingsPage");
        // Widgets are changed on the UI worker, not the test thread, so the changes run in turn
        // with Kuix's own work.
        onWorker(() -> {
            setText("phone_tf", phone);
            setText("srv_tf", server1);
            setText("srv2_tf", server2);
        });
        command(TmCmd.SaveSettings);
        waitForPage("LoginPage");
    }

    /** On the login page: logs in as the user types it in (the "other user" fields). */
    public static void login(String user, String password) throws Exception {
        waitForPage("LoginPage");
        onWorker(() -> {
            setText("user_tf", user);
            setText("pwd_tf", password);
        });
        command(TmCmd.Login);
    }

    /** Logs in and chooses the first team; the page the user's mode opens with follows. */
    public static void loginWithTeam(String user, String password, String page) throws Exception {
        login(user, password);
        waitForPage("TeamPage");
        command(TmCmd.SelectTeam);
        waitForPage(page);
    }

    /** The person register arrives a few seconds after the team, behind an "updating" alert. */
    public static void waitForPersonInfo() throws InterruptedException {
        // All three must hold at once: the register is stored, no popup is left (the updating
        // alert is gone) and the page is PlannedVisitsPage.
        waitFor("person info", () -> !TmMIDlet.get().getStorageFacade().getPersonInfoStorage().isEmpty()
                && popupCount() == 0 && pageName().equals("PlannedVisitsPage"));
        idle();
    }

    /** Runs the code on the UI worker and waits for it. */
    public static void onWorker(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Filled on the worker and read only after the latch opens. The latch makes the worker's
        // write visible to the test thread.
        Throwable[] failure = new Throwable[1];
        Worker.instance.pushTask(new WorkerTask() {
            public boolean run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                // Counted down even when the task threw, so await never waits for a failed task.
                done.countDown();
                return true;
            }
        });
        // A blocked worker fails the test after 30 s instead of hanging the run.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("the UI worker is stuck");
        }
        // A failure in the task is thrown again on the test thread, so it fails the test.
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Lets what is queued on the worker, and what that queues, run. */
    public static void idle() throws InterruptedException {
        // Each empty task waits for everything queued before it. Three rounds also cover tasks
        // queued by those tasks, two levels deep; deeper chains are not waited for.
        for (int i = 0; i < 3; i++) {
            onWorker(() -> { });
        }
    }

    /** A command as a menu, button or shortcut sends it. */
    public static void command(String action) throws InterruptedException {
        onWorker(() -> Kuix.callActionMethod(new Method(action)));
        idle();
    }

    /** A key press (Kuix key mask) as the phone's keypad gives it. */
    public static void key(int kuixKey) throws InterruptedException {
        onWorker(() -> {
            Kuix.getCanvas().processKuixKeyEvent(KuixCanvas.KEY_PRESSED_EVENT, kuixKey);
            Kuix.getCanvas().processKuixKeyEvent(KuixCanvas.KEY_RELEASED_EVENT, kuixKey);
        });
        idle();
    }

    /** A held key, as the title bar's shortcuts want it. */
    public static void longKey(int kuixKey) throws InterruptedException {
        onWorker(() -> {
            Kuix.getCanvas().processKuixKeyEvent(KuixCanvas.KEY_PRESSED_EVENT, kuixKey);
            // The repeat event between press and release makes this a held key, not a press.
            Kuix.getCanvas().processKuixKeyEvent(KuixCanvas.KEY_REPEATED_EVENT, kuixKey);
            Kuix.getCanvas().processKuixKeyEvent(KuixCanvas.KEY_RELEASED_EVENT, kuixKey);
        });
        idle();
    }

    public static AbstractBasePage page() {
        return TmMIDlet.get().getCurrentPage();
    }

    public static String pageName() {
        AbstractBasePage p = page();
        // Null until the MIDlet has a current page.
        return p == null ? null : p.getClass().getSimpleName();
    }

    public static void waitForPage(String simpleName) throws InterruptedException {
        // The page in the message is read once, at the call, so a timeout shows where the wait
        // began.
        waitFor("page " + simpleName + " (now " + pageName() + ")", () -> simpleName.equals(pageName()));
        idle();
    }

    public static Widget widget(String id) {
        return Kuix.getCanvas().getDesktop().getCurrentScreen().getWidget(id);
    }

    public static void setText(String id, String text) {
        ((TextField) widget(id)).setText(text);
    }

    /** All text on the current screen, bars and menus included. */
    public static String screenText() {
        StringBuffer sb = new StringBuffer();
        collect(Kuix.getCanvas().getDesktop().getCurrentScreen(), sb);
        return sb.toString();
    }

    /** All text of the popups now shown, topmost last. */
    public static String popupText() {
        StringBuffer sb = new StringBuffer();
        for (Object popup : popups()) {
            collect((Widget) popup, sb);
        }
        return sb.toString();
    }

    public static int popupCount() {
        return popups().size();
    }

    private static Vector popups() {
        try {
            // Reads Desktop's private "popups" field by reflection. If the field is missing or not
            // accessible, the test fails with an AssertionError.
            Field f = Desktop.class.getDeclaredField("popups");
            f.setAccessible(true);
            return (Vector) f.get(Kuix.getCanvas().getDesktop());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void collect(Widget w, StringBuffer sb) {
        if (w == null) {
            return;
        }
        // Text widgets are taken depth first, each followed by "\n"; widgets with null text add
        // nothing. Tests compare against exact strings such as "TEXT\n".
        if (w instanceof TextWidget && ((TextWidget) w).getText() != null) {
            sb.append(((TextWidget) w).getText()).append('\n');
        }
        for (Widget c = w.getChild(); c != null; c = c.next) {
            collect(c, sb);
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The default wait is 30 seconds.
        waitFor(what, condition, 30000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked at least once before any sleep, and runs on the test thread,
        // polled every 50 ms.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
