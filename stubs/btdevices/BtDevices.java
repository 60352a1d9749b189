/*
 * Starts the Bluetooth stand-ins on BlueCove's emulated stack: the door lock(s) and the tag(s)
 * named in a small properties file (default stubs/btdevices/btdevices.properties). This process
 * also hosts the emulator's device server (RMI registry on localhost, port 8090 unless
 * bluecove.emu.rmiRegistryPort says otherwise); the app joins it with -Dbluecove.stack=emulator.
 * Operator commands are read from standard input; "help" lists them.
 */
package btdevices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;
import java.util.Vector;

import se.jalrizo.mobile.util.Base64;

public class BtDevices {
    private static final Vector locks = new Vector();
    private static final Vector tags = new Vector();
    private static PrintStream console;

    public static void main(String[] args) throws Exception {
        String dataFile = args.length > 0 ? args[0] : "stubs/btdevices/btdevices.properties";
        Properties data = new Properties();
        FileInputStream in = new FileInputStream(dataFile);
        data.load(in);
        in.close();

        // Byte traces of the lock protocol (the project's framing classes print every byte) and
        // BlueCove's own output go to a trace file, so the console stays readable.
        console = System.out;
        File trace = new File(data.getProperty("trace", "target/btdevices-trace.log"));
        if (trace.getParentFile() != null) {
            trace.getParentFile().mkdirs();
        }
        System.setOut(new PrintStream(new FileOutputStream(trace), true));

        // Device names and inquiry timing are settings of the emulator's device server.
        Properties emulator = new Properties();
        emulator.setProperty("deviceInquiryDuration", data.getProperty("inquirySeconds", "3"));
        emulator.setProperty("deviceInquiryRandomDelay", "false");
        for (int i = 1; data.getProperty("lock." + i + ".address") != null; i++) {
            emulator.setProperty(data.getProperty("lock." + i + ".address") + ".deviceName", data.getProperty("lock." + i + ".name"));
        }
        for (int i = 1; data.getProperty("tag." + i + ".address") != null; i++) {
            emulator.setProperty(data.getProperty("tag." + i + ".address") + ".deviceName", data.getProperty("tag." + i + ".name"));
        }
        File emulatorFile = File.createTempFile("bluecove.emulator", ".properties");
        emulatorFile.deleteOnExit();
        FileOutputStream out = new FileOutputStream(emulatorFile);
        emulator.store(out, "written by btdevices.BtDevices");
        out.close();
        System.setProperty("bluecove.emulator.properties", emulatorFile.getAbsolutePath());
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");

        DoorLock.Console lockConsole = new DoorLock.Console() {
            public void print(String line) {
                say(line);
            }
        };
        for (int i = 1; data.getProperty("lock." + i + ".address") != null; i++) {
            String p = "lock." + i + ".";
            Vector keys = new Vector();
            String[] keyTexts = data.getProperty(p + "keys", "").split(",");
            for (int k = 0; k < keyTexts.length; k++) {
                if (keyTexts[k].trim().length() > 0) {
                    keys.addElement(Base64.decode(keyTexts[k].trim()));
                }
            }
            DoorLock lock = new DoorLock(data.getProperty(p + "address"), data.getProperty(p + "name"),
                    data.getProperty(p + "serial", ""), keys, data.getProperty(p + "firmware"),
                    Integer.parseInt(data.getProperty(p + "battery", "3000")), lockConsole);
            locks.addElement(lock);
            Thread t = new Thread(lock, "Lock " + lock.address());
            t.setDaemon(true);
            t.start();
        }
        for (int i = 1; data.getProperty("tag." + i + ".address") != null; i++) {
            String p = "tag." + i + ".";
            Tag tag = new Tag(data.getProperty(p + "address"), data.getProperty(p + "name"));
            tag.start(!"false".equals(data.getProperty(p + "present", "true")));
            tags.addElement(tag);
        }
        say("Bluetooth stand-ins running (trace in " + trace.getPath() + "). Type help for commands.");

        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = commands.readLine()) != null) {
            if (!command(line.trim().split("\\s+"))) {
                System.exit(0);
            }
        }
        // Without a console the devices keep running until the process is stopped.
        Thread.sleep(Long.MAX_VALUE);
    }

    private static boolean command(String[] w) {
        try {
            if (w[0].equals("help")) {
                say("status           locks and tags with their state");
                say("log [n]          log of lock n (default 1)");
                say("button [n]       press the admin button of lock n (held 60 s)");
                say("tag <n> on|off   tag n is present (found by a search) or away");
                say("clock <n> <days> the clock of lock n is that many days off (0: right)");
                say("quit             stop the stand-ins");
            } else if (w[0].equals("status")) {
                for (int i = 0; i < locks.size(); i++) {
                    say((i + 1) + ": " + ((DoorLock) locks.elementAt(i)).describe());
                }
                for (int i = 0; i < tags.size(); i++) {
                    say((i + 1) + ": " + ((Tag) tags.elementAt(i)).describe());
                }
            } else if (w[0].equals("log")) {
                say(lock(w).logText());
            } else if (w[0].equals("button")) {
                DoorLock lock = lock(w);
                lock.pressAdminButton();
                say("Admin button of lock " + lock.address() + " held for 60 s.");
            } else if (w[0].equals("clock") && w.length == 3) {
                lock(w).setClockOffset(Long.parseLong(w[2]) * 24 * 3600 * 1000);
                say("Clock of lock " + lock(w).address() + " set " + w[2] + " days off.");
            } else if (w[0].equals("tag") && w.length == 3) {
                Tag tag = (Tag) tags.elementAt(Integer.parseInt(w[1]) - 1);
                tag.setPresent(w[2].equals("on"));
                say(tag.describe());
            } else if (w[0].equals("quit")) {
                return false;
            } else if (w[0].length() > 0) {
                say("Unknown command; type help.");
            }
        } catch (Exception e) {
            say("Failed: " + e);
        }
        return true;
    }

    private static DoorLock lock(String[] w) {
        return (DoorLock) locks.elementAt(w.length > 1 ? Integer.parseInt(w[1]) - 1 : 0);
    }

    static synchronized void say(String line) {
        console.println(line);
    }
}
