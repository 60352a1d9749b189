/*
 * Finds a Bluetooth tag by running a general inquiry with this object as the listener. The first
 * discovered device whose address has a fixed prefix ends the inquiry. A new thread then passes
 * its address to the shared handleTagDetection and reads the device's friendly name to report its
 * battery status. lastFoundDevice is cleared at the start of each search, and while it is set,
 * further discoveries are ignored.
 */
package se.jalrizo.mobile.tag;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;

public class BtTagSearcher extends TagHandler implements DiscoveryListener {

    /**
     * Set by searchForTags; deviceDiscovered and cancel use it to stop the inquiry.
     */
    DiscoveryAgent agent;
    String lastFoundDevice;
    private Timer searchTimer;

    public BtTagSearcher(){
    }
    
    public boolean requiresSearch(){
        return true;
    }
    
    public void searchForTags(){
        EventLog.add("Starting Bluetooth search...");
        // Cleared so that this search can accept a new device.
        lastFoundDevice = null;
        try {
            agent = LocalDevice.getLocalDevice().getDiscoveryAgent();
            agent.startInquiry(DiscoveryAgent.GIAC, this);
        } catch (BluetoothStateException e) {
            EventLog.addError("Failed get local device.", e);
            return;
        }

        // A one-shot timer fires after 15000 ms, and its task cancels the timer.
        searchTimer = new Timer();
        TimerTask task = new TimerTask() {

            public void run() {
                searchTimer.cancel();
            }
        };
        searchTimer.schedule(task, 15000);
    }

    public void deviceDiscovered(final RemoteDevice btDevice, DeviceClass dc) {
        // Only the first matching device per search is handled, because lastFoundDevice is set
        // before the worker thread starts.
        if(lastFoundDevice != null){
            return;
        }

        EventLog.add("Device discovered: " + btDevice.getBluetoothAddress());

        final String btAddress = btDevice.getBluetoothAddress();
        if(btAddress.startsWith("00A096")){
            // Stopping the inquiry here prevents further discovery callbacks for this search.
            agent.cancelInquiry(this);

            // The first search's timer is set only after the inquiry has started.
            if(searchTimer != null){
                searchTimer.cancel();
            }

            lastFoundDevice = btAddress;
            // Runs on its own thread because getFriendlyName(true) contacts the remote device and
            // handleTagDetection does storage and UI work, which would otherwise block the
            // discovery callback.
            new Thread(new Runnable() {
                public void run() {
                    handleTagDetection(btAddress);
                    try {
                        EventLog.add("Querying BtTag-Status...");

                        String friendlyName = btDevice.getFriendlyName(true);
                        String btTagStatus = "Normal";
                        // A friendly name starting with lowercase "l" is treated as a low battery.
                        // The user is alerted and "Low" is recorded against the address; otherwise
                        // "Normal" is recorded.
                        if(friendlyName.startsWith("l")){
                            TmAlerts.alertOnTop(Texts.ALERT_LOW_TAG_BATTERY);
                            btTagStatus = "Low";
                        }

                        EventLog.add("BtTag-Status: "+btTagStatus);

                        VisitHandler.get().putBtTagBatteryStatus(btAddress, btTagStatus);

                    } catch (IOException ex) {
                        EventLog.addError("Failed getting battery status.", ex);
                    }
                }
            }).start();
        }
    }

    /**
     * Only device discovery is used; the service-search and inquiry-completion callbacks do
     * nothing.
     */
    public void servicesDiscovered(int transID, ServiceRecord[] srs) {
    }

    public void serviceSearchCompleted(int transID, int respCode) {
    }

    public void inquiryCompleted(int discType) {
    }

    public void cancel() {
        agent.cancelInquiry(this);
    }
    
    /**
     * TagHandler passes this value as the verification method to the StartVisit and
     * NewUnplannedVisit actions.
     */
    protected String getPresenceVerificationMethod(){
        return "STT-BT-TAG";
    }    
}
