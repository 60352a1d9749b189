/*
 * Stand-in for JSR 257's javax.microedition.contactless.DiscoveryManager (no NFC reader on the
 * desktop). The user presents a tag by writing its UID into a file, by default nfc-tag.txt in the
 * working directory (system property nfc.tagfile names another), e.g.
 *     echo 04A1B2C3D4E5F6 > nfc-tag.txt
 * The manager looks for the file twice a second; when it appears it reads the first line as the
 * tag's UID, deletes the file (the tag is taken away again) and tells every NDEF_TAG listener.
 * These classes load through the emulator's own class path (javax.* is never a MIDlet class).
 */
package javax.microedition.contactless;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class DiscoveryManager {
    private static final long POLL_MILLIS = 500;
    private static DiscoveryManager instance;

    private final Vector listeners = new Vector();
    private final File tagFile = new File(System.getProperty("nfc.tagfile", "nfc-tag.txt"));

    private DiscoveryManager() {
        Thread watcher = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(POLL_MILLIS);
                        if (tagFile.exists()) {
                            present(readUid());
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (IOException e) {
                        System.err.println("NFC stand-in: cannot read " + tagFile + ": " + e.getMessage());
                    }
                }
            }
        }, "NFC tag reader");
        watcher.setDaemon(true);
        watcher.start();
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    /**
     * The type argument is ignored, so every listener is told of every tag. JSR 257 registers a
     * listener for the given target type only.
     */
    public void addTargetListener(TargetListener listener, TargetType type) {
        listeners.addElement(listener);
    }

    private String readUid() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(tagFile));
        try {
            String line = reader.readLine();
            return line == null ? "" : line.trim();
        } finally {
            reader.close();
            tagFile.delete();
        }
    }

    private void present(final String uid) {
        if (uid.length() == 0) {
            return;
        }
        System.err.println("NFC stand-in: tag " + uid + " presented");
        TargetProperties[] properties = {new TargetProperties() {
            public String getUid() {
                return uid;
            }
        }};
        for (int i = 0; i < listeners.size(); i++) {
            ((TargetListener) listeners.elementAt(i)).targetDetected(properties);
        }
    }
}
