/*
 * Stand-in for a Bluetooth presence tag (address starting 00A096) that the app finds by inquiry.
 * Its friendly name is its battery report: a name starting with 'l' means low battery. A tag that
 * is away is not discoverable, so a search does not find it.
 */
package btdevices;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;

public class Tag {
    private final String address;
    private final String name;
    private Object stackId;
    private boolean isPresent;

    public Tag(String address, String name) {
        this.address = address;
        this.name = name;
    }

    /** Creates the tag's emulated device on a thread of its own, which gives it its own stack. */
    public void start(final boolean present) throws Exception {
        final Exception[] failure = new Exception[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    BlueCoveImpl.useThreadLocalBluetoothStack();
                    BlueCoveImpl.setConfigProperty("bluecove.stack", "emulator");
                    BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
                    LocalDevice.getLocalDevice();
                    stackId = BlueCoveImpl.getThreadBluetoothStackID();
                    setPresent(present);
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        }, "Tag " + address);
        t.start();
        t.join();
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    public synchronized void setPresent(boolean present) throws BluetoothStateException {
        Object previous = BlueCoveImpl.getCurrentThreadBluetoothStackID();
        BlueCoveImpl.setThreadBluetoothStackID(stackId);
        try {
            LocalDevice.getLocalDevice().setDiscoverable(present ? DiscoveryAgent.GIAC : DiscoveryAgent.NOT_DISCOVERABLE);
            isPresent = present;
        } finally {
            BlueCoveImpl.setThreadBluetoothStackID(previous);
        }
    }

    public String describe() {
        return "Tag " + address + " '" + name + "': " + (isPresent ? "present" : "away")
                + (name.startsWith("l") ? " (low battery)" : "");
    }
}
