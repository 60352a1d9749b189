/*
 * Detects NFC tags through a lazily created singleton. Its constructor checks that the contactless
 * API class can be loaded, and only then registers a listener for NDEF tags. Each detection
 * records the tag uid and queues handleTagDetection on the shared Worker, so no active search is
 * ever needed.
 */
package se.jalrizo.mobile.tag;

import javax.microedition.contactless.DiscoveryManager;
import javax.microedition.contactless.TargetListener;
import javax.microedition.contactless.TargetProperties;
import javax.microedition.contactless.TargetType;

import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.ui.TmWorkerTask;

/**
 * Handles detection of NFC tags.
 */
public class NfcHandler extends TagHandler {

    /**
     * Created on the first get(). Because construction registers the listener, the listener is
     * registered once per instance.
     */
    static NfcHandler onlyInstance;
    public static NfcHandler get(){
        if(onlyInstance == null){
            onlyInstance = new NfcHandler();
        }
        return onlyInstance;
    }

    /**
     * A missing API can surface either as ClassNotFoundException or as NoClassDefFoundError, and
     * both are treated as absent.
     */
    public static boolean isNfcPresent(){
        EventLog.add("Checking NFC-presence...");
        try {
            Class.forName("javax.microedition.contactless.DiscoveryManager");
        } catch (NoClassDefFoundError ex) {
            return false;
        } catch (ClassNotFoundException ex) {
            return false;
        }

        return true;
    }

    private NfcHandler(){
        // Without the API the instance still exists, but no listener is registered, so no
        // detections arrive.
        if(!isNfcPresent()){
            return;
        }
        startListener();
    }

    private void startListener(){
        EventLog.add("Starting NFC listener...");

        try {
            DiscoveryManager.getInstance().addTargetListener(new TargetListener() {

                public void targetDetected(TargetProperties[] properties) {
                    // Only the first target in the array is used.
                    final String uid = properties[0].getUid();
                    lastDetectedUid = uid;
                    EventLog.add("Tag detected:"+uid);
    
                    // Handling is pushed to the worker with this detection's uid, so a newer
                    // detection before it runs does not replace it.
                    Worker.instance.pushTask(new TmWorkerTask() {

                        public boolean runProtected() {
                            handleTagDetection(uid);
                            return true;
                        }
                    });
                }

            }, TargetType.NDEF_TAG);
            EventLog.add("Started NFC listener!");
        }catch (IllegalStateException ex){
            EventLog.addError("Failed to start NFC listener.", ex);
        } catch (Throwable th){
            EventLog.addError("Failed to start NFC listener.", th);
        }
    }
    

    /**
     * Detection is push-based through the listener, so searchForTags has nothing to do.
     */
    public boolean requiresSearch(){
        return false;
    }


    public void searchForTags(){
    }

    protected String getPresenceVerificationMethod(){
        return "RFID";
    }

}
