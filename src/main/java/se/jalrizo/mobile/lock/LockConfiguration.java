/*
 * Holds a lock's settings as read from a DataInputStream and writes those settings back, without
 * the serial number, as a short binary record. Setters raise a change flag; loading clears that
 * flag and keeps a snapshot copy, so revertChanges can restore the values as loaded.
 * readFromStream must run before revertChanges, since the snapshot only exists after a load.
 */
package se.jalrizo.mobile.lock;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LockConfiguration {
    private boolean isMountedRight;
    private boolean motorOption;
    private int batteryGoodLevelThreshold;
    private int batteryBadLevelThreshold;
    private int sessionMaxTime;
    private int minimumWakeTime;
    private boolean isSoundEnabled;
    private int lockType;
    /**
     * Ten bytes filled by readFromStream and shown as text through the platform default charset.
     */
    private byte[] serialNumber = new byte[10];

    private boolean isChangedSinceLoaded;
    /**
     * Snapshot taken at the end of readFromStream; it is null until the first load.
     */
    private LockConfiguration backupConfig;

    /**
     * Used only to build the snapshot; the copy gets no snapshot of its own, and its change flag
     * starts false.
     */
    private LockConfiguration(LockConfiguration lockConfig) {
        copy(lockConfig);
    }

    public LockConfiguration() {
        // Empty constructor. All values zero.
    }

    public boolean isChanged() {
        return isChangedSinceLoaded;
    }

    private void setChanged() {
        isChangedSinceLoaded = true;
    }

    private void resetChangeStatus() {
        isChangedSinceLoaded = false;
    }

    //<editor-fold defaultstate="collapsed" desc="Accessors">
    public String serialNumber() {
        return new String(serialNumber);
    }

    public int getSessionMaxTime() {
        return sessionMaxTime;
    }

    public void setSessionMaxTime(int sessionMaxTime) {
        this.sessionMaxTime = sessionMaxTime;
        setChanged();
    }

    public boolean isMountedRight() {
        return isMountedRight;
    }

    public boolean motorOption() {
        return motorOption;
    }

    public int getBatteryGoodLevelThreshold() {
        return batteryGoodLevelThreshold;
    }

    public int getBatteryBadLevelThreshold() {
        return batteryBadLevelThreshold;
    }

    public int getMinimumWakeTime() {
        return minimumWakeTime;
    }

    public boolean isSoundEnabled() {
        return isSoundEnabled;
    }

    public void setMountedRight(boolean isMountedRight) {
        this.isMountedRight = isMountedRight;
        setChanged();
    }

    public void setUseBump(boolean useBump) {
        this.motorOption = useBump;
    }

    public void setBatteryGoodLevelThreshold(int batteryGoodLevelThreshold) {
        this.batteryGoodLevelThreshold = batteryGoodLevelThreshold;
        setChanged();
    }

    public void setBatteryBadLevelThreshold(int batteryBadLevelThreshold) {
        this.batteryBadLevelThreshold = batteryBadLevelThreshold;
        setChanged();
    }

    public void setMinimumWakeTime(int minimumWakeTime) {
        this.minimumWakeTime = minimumWakeTime;
        setChanged();
    }

    public void setSoundEnabled(boolean isSoundEnabled) {
        this.isSoundEnabled = isSoundEnabled;
        setChanged();
    }
    //</editor-fold>

    public void writeToStream(DataOutputStream os) throws IOException {
        os.writeByte(isMountedRight ? 1 : 0);
        os.writeByte(motorOption ? 1 : 0);
        os.writeShort(batteryGoodLevelThreshold);
        os.writeShort(batteryBadLevelThreshold);
        os.writeShort(sessionMaxTime);
        os.writeShort(minimumWakeTime);
        os.writeByte(isSoundEnabled ? 1 : 0);
        os.writeByte(lockType);
    }

    /**
     * Reads the same 12-byte layout, then up to 10 serial bytes. readShort sign-extends, so a
     * stored 0xFFFF becomes -1. The flag is cleared before the snapshot so that both describe the
     * just-loaded state, and the snapshot is taken last so it holds every field that was read.
     */
    public void readFromStream(DataInputStream is) throws IOException {
        // read() returns -1 at end of stream, which is not 1, so a missing byte loads as false.
        isMountedRight = is.read() == 1;
        motorOption = is.read() == 1;
        batteryGoodLevelThreshold = is.readShort();
        batteryBadLevelThreshold = is.readShort();
        sessionMaxTime = is.readShort();
        minimumWakeTime = is.readShort();
        isSoundEnabled = is.read() == 1;
        lockType = is.readByte();
        is.read(serialNumber);
        resetChangeStatus();
        backupConfig = new LockConfiguration(this);
    }

    /**
     * Copies every setting but not the change flag or the snapshot; the serial number array is
     * shared by reference rather than duplicated.
     */
    private void copy(LockConfiguration from) {
        batteryBadLevelThreshold = from.batteryBadLevelThreshold;
        batteryGoodLevelThreshold = from.batteryGoodLevelThreshold;
        isMountedRight = from.isMountedRight;
        isSoundEnabled = from.isSoundEnabled;
        lockType = from.lockType;
        minimumWakeTime = from.minimumWakeTime;
        motorOption = from.motorOption;
        serialNumber = from.serialNumber;
        sessionMaxTime = from.sessionMaxTime;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("IsMountedRight: ").append(String.valueOf(isMountedRight)).append("\r\n");
        sb.append("motorOption: ").append(String.valueOf(motorOption)).append("\r\n");
        sb.append("batteryGoodLevelThreshold: ").append(String.valueOf(batteryGoodLevelThreshold)).append("\r\n");
        sb.append("batteryBadLevelThreshold: ").append(String.valueOf(batteryBadLevelThreshold)).append("\r\n");
        sb.append("sessionMaxTime: ").append(String.valueOf(sessionMaxTime)).append("\r\n");
        sb.append("minimumWakeTime: ").append(String.valueOf(minimumWakeTime)).append("\r\n");
        sb.append("lockType: ").append(String.valueOf(lockType)).append("\r\n");
        sb.append("isSoundEnabled: ").append(String.valueOf(isSoundEnabled)).append("\r\n");
        sb.append("serialNumber: ").append(new String(serialNumber)).append("\r\n");
        return sb.toString();
    }

    /**
     * Restores the values captured at the last readFromStream and clears the change flag; before
     * any load backupConfig is null and copy throws a NullPointerException.
     */
    public void revertChanges() {
        copy(this.backupConfig);
        isChangedSinceLoaded = false;
    }
}
