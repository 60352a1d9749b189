package se.jalrizo.mobile.lock;

import static se.jalrizo.mobile.AppHarness.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Button;
import org.kalmeo.kuix.widget.Desktop;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

/**
 * For the lock and tag jobs: the Bluetooth stand-ins (stubs/btdevices) as a child process on a
 * free RMI port, as start.sh runs them (without MicroEmulator on their class path), which this JVM
 * joins; console lines go to its standard input and what it prints is kept for waitFor. And
 * pressing a button of a popup, as the user does.
 */
public final class LockHarness {
    private static Process process;
    private static PrintStream console;
    /**
     * The reader thread fills this list and waitForBt empties it. Every access holds the list's
     * monitor.
     */
    private static final List<String> lines = new ArrayList<String>();

    private LockHarness() {
    }

    /**
     * Starts btdevices and waits for its ready line. Only then does it point this JVM's Bluetooth
     * stack at the same RMI registry port.
     */
    public static void startBluetooth() throws Exception {
        // Port 0 lets the OS pick a free port. The socket is closed again so the child can bind
        // that port.
        ServerSocket s = new ServerSocket(0);
        String port = String.valueOf(s.getLocalPort());
        s.close();
        // Only the bcprov and bluecove jars are taken from target/classpath.txt, which must exist
        // and be colon-separated.
        StringBuilder cp = new StringBuilder("target/test-classes:target/classes");
        for (String jar : new String(Files.readAllBytes(new File("target/classpath.txt").toPath())).trim().split(":")) {
            if (jar.contains("bcprov") || jar.contains("bluecove")) {
                cp.append(':').append(jar);
            }
        }
        // Standard error is merged, so failures show up in the kept lines and only one pipe needs
        // draining.
        process = new ProcessBuilder("java", "-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", cp.toString(),
                "btdevices.BtDevices", "stubs/btdevices/btdevices.properties").redirectErrorStream(true).start();
        // Keeps the child from outliving the test JVM.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroy()));
        console = new PrintStream(process.getOutputStream(), true);
        // Echoes each line with a [bt] prefix and keeps it. The thread ends silently at end of
        // stream or on a read error.
        new Thread(() -> {
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
                for (String line; (line = r.readLine()) != null;) {
                    System.out.println("[bt] " + line);
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        waitForBt("Bluetooth stand-ins running", 60000);
        // Set after the ready line, so the emulator stack finds the child's registry already
        // running.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
    }

    public static void btCommand(String line) {
        console.println(line);
    }

    /** Waits for a printed line containing the text (not yet waited for) and returns it. */
    public static String waitForBt(String text, long millis) throws InterruptedException {
        // Each kept line satisfies one wait only, and the earliest match is returned. A limit of
        // zero or less fails without looking.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (int i = 0; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        return lines.remove(i);
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the Bluetooth stand-ins never printed: " + text);
    }

    /** Presses the button of a shown popup whose label contains the text. */
    public static void press(String label) throws InterruptedException {
        onWorker(() -> {
            Button b = null;
            for (Object popup : popups()) {
                // The first popup holding a matching button wins.
                b = b != null ? b : find((Widget) popup, label);
            }
            if (b == null) {
                throw new AssertionError("no button " + label + " in:\n" + popupText());
            }
            b.processActionEvent();
        });
        idle();
    }

    private static Button find(Widget w, String label) {
        // Searches depth-first in child order. A button matches only when its first child is a
        // Text containing the label.
        if (w instanceof Button && w.getChild() instanceof Text && ((Text) w.getChild()).getText().contains(label)) {
            return (Button) w;
        }
        Button b = null;
        for (Widget c = w.getChild(); c != null && b == null; c = c.next) {
            b = find(c, label);
        }
        return b;
    }

    private static Vector popups() {
        try {
            // Desktop keeps its popups in a private field, read here by reflection. Any failure
            // becomes an AssertionError.
            Field f = Desktop.class.getDeclaredField("popups");
            f.setAccessible(true);
            return (Vector) f.get(Kuix.getCanvas().getDesktop());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
