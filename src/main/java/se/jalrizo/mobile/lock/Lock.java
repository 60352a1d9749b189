/*
 * Represents one lock paired with this device: its address, key code, key validity window and
 * firmware version strings. It is persisted through Floggy by hand-written __serialize and
 * __deserialize, which must keep the same field order. Lock, unlock, configuration reads and
 * saves, and firmware upgrades each start their own thread. That thread opens a LockConnection to
 * the lock address, runs one or more commands on it, closes the connection in a finally block and
 * reports through a callback on that same thread. The last command run is kept in lastCmd, which
 * feeds the battery status, and the fetched LockConfiguration is kept for saving and for the
 * registration post.
 */
package se.jalrizo.mobile.lock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.dm80.Post;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.lock.commands.BaseCommand;
import se.jalrizo.mobile.lock.commands.GetConfigurationCommand;
import se.jalrizo.mobile.lock.commands.GetLogCommand;
import se.jalrizo.mobile.lock.commands.LockCommand;
import se.jalrizo.mobile.lock.commands.LoginCommand;
import se.jalrizo.mobile.lock.commands.LongRunningCommand;
import se.jalrizo.mobile.lock.commands.SetConfigurationCommand;
import se.jalrizo.mobile.lock.commands.UnlockCommand;
import se.jalrizo.mobile.lock.commands.UpgradeFirmwareCommand;
import se.jalrizo.mobile.lock.util.Log;
import se.jalrizo.mobile.util.Base64;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;
import se.jalrizo.mobile.util.XmlWriter;

public class Lock implements Persistable, __Persistable {
    /**
     * Error code passed to onFailure by registerLockInTes when the post is refused, fails or times
     * out.
     */
    public static int LOCK_ERROR_FAILED_REGISTER = 0;

    private static Date defaultFromTime = CalendarUtil.parseDate("20000101000000");
    private static Date defaultToDateTime = CalendarUtil.parseDate("21000101000000");
    /**
     * Sentinel meaning "no key": hasLockKey compares by reference, so only this exact array counts
     * as missing, and a different array of the same length and contents does not.
     */
    private static byte[] emptyLockKey = new byte[16];

    private String deviceName;
    private String deviceType;
    private String locationKey;
    private Date fromDateTime = defaultFromTime;
    private Date toDateTimeExclusive = defaultToDateTime;
    private String lockAddress;
    private byte[] lockKeyCode = emptyLockKey;
    /**
     * Transient, so a freshly loaded lock has no last command and lastBatteryStatus returns -1
     * until a command runs.
     */
    private transient BaseCommand lastCmd;
    private transient LockConfiguration lockConfig;
    private boolean isSavedInTes;
    private String installedVersion;
    private String recommendedVersion;
    /**
     * Parsed lazily from recommendedVersion and cached, and never persisted.
     */
    private transient FirmwareVersion[] recommendedVersions;
    /**
     * Built lazily from installedVersion, then extended in memory with each version upgraded in
     * this session, while the persisted installedVersion string stays unchanged.
     */
    private transient Vector installedVersions;
    /**
     * Set only while upgrade runs and cleared in its finally block, so cancelUpgrade can reach the
     * running command from another thread.
     */
    private transient UpgradeFirmwareCommand upgradeCmd;
    /**
     * Floggy record id, -1 until the object has been stored or loaded.
     */
    private int __id = -1;

    public Lock() {
        // Floggy wants a zero arg constructor.
    }

    /**
     * Copies persisted fields through the private constructor, which derives isSavedInTes from the
     * key, so it is overwritten with the source's flag afterwards; transient fields share the same
     * objects, and upgradeCmd is not copied.
     */
    public Lock(Lock lock) {
        this(lock.deviceName, lock.deviceType, lock.locationKey, lock.fromDateTime,
                lock.toDateTimeExclusive, lock.lockAddress, lock.lockKeyCode,
                lock.installedVersion, lock.recommendedVersion);
        lastCmd = lock.lastCmd;
        lockConfig = lock.lockConfig;
        isSavedInTes = lock.isSavedInTes;
        recommendedVersions = lock.recommendedVersions;
        installedVersions = lock.installedVersions;
    }

    public Lock(String lockAddress) {
        this.lockAddress = lockAddress;
    }

    private Lock(String deviceName, String deviceType, String locationKey,
            Date fromDateTime, Date toDateTimeExclusive, String lockAddress,
            byte[] lockKeyCode, String installedVersion, String recommendedVersion) {
        this.deviceName = deviceName;
        this.deviceType = deviceType;
        this.locationKey = locationKey;
        this.fromDateTime = fromDateTime;
        this.toDateTimeExclusive = toDateTimeExclusive;
        this.lockAddress = lockAddress;
        this.lockKeyCode = lockKeyCode;
        // Any non-null key counts as saved, including the emptyLockKey default, so a Builder
        // without a key still yields isSavedInTes true while hasLockKey is false.
        this.isSavedInTes = lockKeyCode != null;
        this.installedVersion = installedVersion;
        this.recommendedVersion = recommendedVersion;
    }

    public String getLockAddress() {
        return lockAddress;
    }

    /**
     * A new TBDN is built on each call from the current field values, so callers hold a snapshot
     * that later field changes do not affect.
     */
    public TBDN tbdn() {
        return new TBDN(fromDateTime, toDateTimeExclusive, lockAddress, lockKeyCode);
    }

    public String locationKey() {
        return locationKey;
    }

    public int lastBatteryStatus() {
        if(lastCmd != null) {
            return lastCmd.lastBatteryStatus();
        }

        return -1;
    }

    public LockConfiguration lockConfiguration() {
        return lockConfig;
    }

    public void setLockConfiguration(LockConfiguration lockConfig) {
        this.lockConfig = lockConfig;
    }

    public String toString() {
        return deviceName;
    }

    /**
     * Only the address is checked; the key and validity dates are not.
     */
    public boolean hasValidTbdn() {
        return lockAddress != null;
    }

    public boolean hasLockKey() {
        return lockKeyCode != emptyLockKey;
    }

    public boolean isSavedInTes() {
        return isSavedInTes;
    }

    public void markAsUnsavedInTes() {
        isSavedInTes = false;
    }

    public void markAsSavedInTes() {
        isSavedInTes = true;
    }

    public void lock(final LockCommandCallback callback) {
        // Login is used only when a real key exists and the lock is saved; otherwise the command
        // runs on an admin connection.
        boolean withLogin = hasLockKey() && isSavedInTes();
        performOperation(new LockCommand(), callback, withLogin);
    }

    public void unlock(final LockCommandCallback callback) {
        boolean withLogin = hasLockKey() && isSavedInTes();
        System.out.println("Unlocking withLogin=" + withLogin);
        performOperation(new UnlockCommand(), callback, withLogin);
    }

    /**
     * lastCmd is set on the caller's thread before the worker starts, so lastBatteryStatus already
     * refers to the new command. The worker reports a LockException's own code, or -1 for any
     * other IOException. The callback runs on the worker thread, and the connection is closed
     * after the callback returns.
     */
    private void performOperation(final BaseCommand command, final LockCommandCallback lockCmdCallback, final boolean withLogin) {
        lastCmd = command;
        new Thread(new Runnable() {
            public void run() {
                final TBDN tbdn = tbdn();
                String className = StringUtil.getClassName(command.getClass());
                LockConnection lockConnection = null;
                try {
                    Log.debug("Performing " + className + " on " + tbdn.lockAddress());
                    if(withLogin) {
                        lockConnection = SttLockConnector.getInstance().open(tbdn.lockAddress());
                        // The wrapped command is handed to LoginCommand, which runs it after
                        // logging in; this helper reports time as synchronized with the server on
                        // every call.
                        new LoginCommand(tbdn, new SttLoginHelper() {
                            public boolean isTimeSynchronizedWithServer() {
                                return true;
                            }

                        }, command).execute(tbdn, lockConnection);
                    }
                    else {
                        // getAdminConnection has already run a configuration read on this
                        // connection before the command executes.
                        lockConnection = getAdminConnection(tbdn);
                        command.execute(tbdn, lockConnection);
                    }
                    Log.debug("Succeeded.");
                    lockCmdCallback.onSuccess(Lock.this);
                } catch(LockException e) {
                    lockCmdCallback.onFailure(e.getCode());
                } catch (IOException e) {
                    lockCmdCallback.onFailure(-1);
                }
                finally {
                    if(lockConnection != null) {
                        lockConnection.close();
                    }
                }
            }
        }).start();
    }

    /**
     * The TBDN is taken when the method is called, whereas lastCmd is only replaced once the
     * worker thread runs.
     */
    public void requestConfiguration(final LockCommandCallback lockCmdCallback) {
        final TBDN tbdn = tbdn();
        new Thread(new Runnable() {
            public void run() {
                LockConnection lockConnection = null;
                try {
                    Log.debug("Getting configuration from " + tbdn.lockAddress());
                    GetConfigurationCommand command = new GetConfigurationCommand();
                    lastCmd = command;
                    lockConnection = SttLockConnector.getInstance().open(tbdn.lockAddress());
                    command.execute(tbdn, lockConnection);
                    // The configuration is stored before onSuccess, so the callback can read it
                    // through lockConfiguration().
                    setLockConfiguration(command.getConfiguration());
                    lockCmdCallback.onSuccess(Lock.this);
                }
                catch (LockException e) {
                    lockCmdCallback.onFailure(e.getCode());
                } catch (IOException e) {
                    lockCmdCallback.onFailure(-1);
                }
                finally {
                    if(lockConnection != null) {
                        lockConnection.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Opens a connection and runs a configuration read on it before returning it. On IOException
     * the connection is closed here and the exception is rethrown; on success the caller owns the
     * connection and must close it.
     */
    private LockConnection getAdminConnection(TBDN tbdn) throws IOException {
        LockConnection lockConnection = SttLockConnector.getInstance().open(tbdn.lockAddress());
        try {
            new GetConfigurationCommand().execute(tbdn, lockConnection);
        } catch(IOException e) {
            lockConnection.close();
            throw e;
        }
        return lockConnection;
    }

    /**
     * Writes lockConfig to the lock, then reads the configuration back on the same connection and
     * replaces lockConfig with it, so after success the stored object reflects what the lock
     * reports. IOExceptions are also added to EventLog.
     */
    public void saveConfiguration(final LockCommandCallback lockCmdCallback) {
        final TBDN tbdn = tbdn();
        new Thread(new Runnable() {
            public void run() {
                LockConnection lockConnection = null;
                try {
                    Log.debug("Saving configuration from " + tbdn.lockAddress());
                    lockConnection = getAdminConnection(tbdn);

                    // lockConfig is read when the worker runs, not when saveConfiguration is
                    // called.
                    BaseCommand setCmd = new SetConfigurationCommand(lockConfig);
                    lastCmd = setCmd;
                    setCmd.execute(tbdn, lockConnection);

                    GetConfigurationCommand getCmd = new GetConfigurationCommand();
                    getCmd.execute(tbdn, lockConnection);
                    setLockConfiguration(getCmd.getConfiguration());

                    lockCmdCallback.onSuccess(Lock.this);
                }
                catch (LockException e) {
                    lockCmdCallback.onFailure(e.getCode());
                } catch (IOException e) {
                    lockCmdCallback.onFailure(-1);

                    EventLog.addError("Failed saving the configuration.", e);
                    e.printStackTrace();
                }
                finally {
                    if(lockConnection != null) {
                        lockConnection.close();
                    }
                }
            }
        }).start();
    }

    /**
     * Sends a RegisterLock post through Dm80Handler. An ack calls onSuccess; a nack, failure or
     * timeout calls onFailure with LOCK_ERROR_FAILED_REGISTER. writeData reads lockConfig, so a
     * configuration must have been loaded before the post is written.
     */
    public void registerLockInTes(final PersonInfo personInfo, final LockCommandCallback lockCommandCallback) {
        Dm80Handler.get().send(new Post() {
            public void onAck() {
                lockCommandCallback.onSuccess(Lock.this);
            }

            public void onNack() {
                lockCommandCallback.onFailure(LOCK_ERROR_FAILED_REGISTER);
            }

            public void onFailureOrTimeout() {
                lockCommandCallback.onFailure(LOCK_ERROR_FAILED_REGISTER);
            }

            public void writeData(XmlWriter writer) {
                // The configuration is written into a byte buffer, which is then Base64 encoded
                // into the LockConfiguration tag.
                ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
                DataOutputStream os = new DataOutputStream(dataStream);
                try {
                    lockConfig.writeToStream(os);
                } catch (IOException e) {
                }

                writer.startTag("RegisterLock");
                writer.addTag("SerialNumber", lockConfig.serialNumber());
                writer.addTag("DeviceAddress", tbdn().lockAddress());
                writer.addTag("LockConfiguration", Base64.encode(dataStream.toByteArray()));
                writer.addTag("PersonGuid", personInfo.getId());
                writer.addTag("PersonnelGuid", Session.get().getPersonnelId());
                writer.endTag();
            }

            public String toString() {
                return "RegisterLockPost";
            }
        });
    }

    /**
     * Logs in with no follow-up command, then runs the firmware command on the same connection;
     * the connector is given 60000 for both of its timeout arguments. upgradeCmd is cleared before
     * the connection is closed, whether or not the upgrade succeeds.
     */
    private void upgrade(LockConnector lockConnector, Firmware firmware, UpgradeFirmwareCommand.ProgressObserver observer) throws IOException {
        final TBDN tbdn = tbdn();
        Log.debug("Upgrading lock: " + tbdn.lockAddress());

        final LoginCommand loginCmd = new LoginCommand(tbdn, new SttLoginHelper(), null, false);
        upgradeCmd = new UpgradeFirmwareCommand(firmware, loginCmd);
        upgradeCmd.setProgressObserver(observer);
        lastCmd = upgradeCmd;

        LockConnection lockConnection = null;
        try {
            lockConnection = lockConnector.open(tbdn.lockAddress(), 60000, 60000);

            loginCmd.execute(tbdn, lockConnection);
            upgradeCmd.execute(tbdn, lockConnection);
        }
        finally {
            upgradeCmd = null;
            if(lockConnection != null) {
                lockConnection.close();
            }
        }
    }

    public void cancelUpgrade() {
        // The field is copied to a local because the upgrade thread may set it to null between the
        // check and the cancel call.
        LongRunningCommand upgradeCmd = this.upgradeCmd;
        if(upgradeCmd != null) {
            upgradeCmd.cancel();
        }
    }

    /**
     * Returns false when no installed version is known; otherwise compares the raw version
     * strings, not the parsed versions.
     */
    public boolean isUpgradeRecommended() {
        return installedVersion != null &&
               !recommendedVersion.equals(installedVersion);
    }

    public FirmwareVersion[] getRecommendedVersions() {
        if(recommendedVersions == null) {
            recommendedVersions = FirmwareVersion.parseMultiple(recommendedVersion);
        }

        return recommendedVersions;
    }

    /**
     * The Vector is filled in the order parseMultiple returns the versions, and the same instance
     * is returned afterwards.
     */
    public Vector getInstalledVersions() {
        if(installedVersions == null) {
            installedVersions = new Vector();
            FirmwareVersion[] versions = FirmwareVersion.parseMultiple(installedVersion);
            for (int i = 0; i < versions.length; i++) {
                FirmwareVersion firmwareVersion = versions[i];
                installedVersions.addElement(firmwareVersion);
            }
        }

        return installedVersions;
    }

    /**
     * Both caches are filled on the caller's thread because the worker's loop reads
     * recommendedVersions and installedVersions directly. The worker first fetches the lock log,
     * then upgrades each recommended version not yet installed, one at a time, and the first
     * failure ends the loop. For example, with recommended A and B and installed A, only B is read
     * from storage and flashed. The reported version stays null if the failure happens before the
     * loop.
     */
    public void upgradeToRecommendedFirmware(final LockConnector lockConnector,
                                             final LockFirmwareRecordStoreStorage storage,
                                             final LockUpgradeCallback lockUpgradeCallback) {
        getInstalledVersions();
        getRecommendedVersions();
        new Thread(new Runnable() {
            public void run() {
                FirmwareVersion version = null;
                try {
                    // The log is read through the SttLockConnector instance, while the upgrades
                    // use the connector passed in.
                    LogEntry[] logEntries = requestLog(SttLockConnector.getInstance(), new SttLoginHelper());

                    lockUpgradeCallback.onLogReceived(logEntries);

                    for (int i = 0; i < recommendedVersions.length; i++) {
                        version = recommendedVersions[i];
                        if(!installedVersions.contains(version)) {
                            Firmware firmware = new SttLockFirmwareReader(version,
                                    storage.getSignature(lockAddress, version), storage).firmware();
                            upgrade(lockConnector, firmware, lockUpgradeCallback);
                            // Recording the version makes a later call in this session skip it
                            // even though installedVersion is not rewritten.
                            installedVersions.addElement(version);
                            lockUpgradeCallback.onFirmwareUpgradeSuccess(version);
                        }
                    }

                    lockUpgradeCallback.onSuccess(Lock.this);
                } catch (LockException e) {
                    lockUpgradeCallback.onFirmwareUpgradeFailure(version, e.getCode());
                } catch (Exception e) {
                    e.printStackTrace();
                    lockUpgradeCallback.onFirmwareUpgradeFailure(version, -1);
                }
            }
        }).start();
    }

    /**
     * The connection opened here is closed on every path, also when the login request cannot be
     * written.
     */
    public LogEntry[] requestLog(LockConnector lockConnector, SttLoginHelper loginHelper) throws IOException {
        // The log command runs inside the login, and its entries are read only after the
        // connection has been closed.
        GetLogCommand getLogCommand = new GetLogCommand();
        TBDN tbdn = tbdn();
        LockConnection lockConnection = lockConnector.open(tbdn.lockAddress());
        try {
            new LoginCommand(tbdn, loginHelper, getLogCommand).execute(tbdn, lockConnection);
        } finally {
            lockConnection.close();
        }
        return getLogCommand.logEntries();
    }

    // Floggy persistence support.
    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    /**
     * Floggy stores Lock records in the record store with this name, so changing it loses access
     * to records already saved.
     */
    public String getRecordStoreName() {
        return "Lock1008162536";
    }

    /**
     * Fields are read in exactly the order __serialize writes them; adding or reordering a field
     * means changing both methods together.
     */
    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        // The version recorded for this class's record store is used when present, otherwise the
        // global RMS version.
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.lock.Lock")
                .getRecordStoreVersion();
        if (recordStoreVersion == null) {
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        }
        // Records written by Floggy 1.4.0 start with a 4 byte header.
        if (recordStoreVersion.equals("1.4.0")) {
            stream.skipBytes(4);
        }
        deviceName = SerializationManager.readString(stream);
        deviceType = SerializationManager.readString(stream);
        locationKey = SerializationManager.readString(stream);
        fromDateTime = SerializationManager.readDate(stream);
        toDateTimeExclusive = SerializationManager.readDate(stream);
        lockAddress = SerializationManager.readString(stream);
        // Mirrors the null-key marker written by __serialize: 0 means length and bytes follow. A
        // loaded key equal to the empty key becomes emptyLockKey again, so hasLockKey stays false.
        if (stream.readByte() == 0) {
            int length = stream.readInt();
            lockKeyCode = new byte[length];
            boolean isEmptyKey = length == emptyLockKey.length;
            for (int i = 0; i < length; i++) {
                lockKeyCode[i] = stream.readByte();
                isEmptyKey = isEmptyKey && lockKeyCode[i] == 0;
            }
            if (isEmptyKey) {
                lockKeyCode = emptyLockKey;
            }
        } else {
            lockKeyCode = null;
        }
        // The boolean and the two version strings follow the key in the same order as in
        // __serialize.
        isSavedInTes = stream.readBoolean();
        installedVersion = SerializationManager.readString(stream);
        recommendedVersion = SerializationManager.readString(stream);
        stream.close();
    }

    /**
     * The leading int records the lazy flag, 1 for lazy and 0 otherwise, before the fields in the
     * order __deserialize reads them.
     */
    public byte[] __serialize(boolean lazy) throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        if (lazy) {
            stream.writeInt(1);
            int i = 0;
        } else {
            stream.writeInt(0);
        }
        SerializationManager.writeString(stream, deviceName);
        SerializationManager.writeString(stream, deviceType);
        SerializationManager.writeString(stream, locationKey);
        SerializationManager.writeDate(stream, fromDateTime);
        SerializationManager.writeDate(stream, toDateTimeExclusive);
        SerializationManager.writeString(stream, lockAddress);
        // A leading 1 marks a null key, 0 is followed by length and bytes.
        if (lockKeyCode == null) {
            stream.writeByte(1);
        } else {
            stream.writeByte(0);
            // The length is written so __deserialize can size the array; a 16-byte all-zero key is
            // written in full like any other key.
            int length = lockKeyCode.length;
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeByte(lockKeyCode[i]);
            }
        }
        stream.writeBoolean(isSavedInTes);
        SerializationManager.writeString(stream, installedVersion);
        SerializationManager.writeString(stream, recommendedVersion);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * Nothing besides the record itself needs removing, so this does nothing.
     */
    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {
    }

    /**
     * No indexes are defined for Lock, so every index lookup yields null.
     */
    public Object __getIndexValue(String indexName) {
        return null;
    }

    //<editor-fold defaultstate="collapsed" desc="Static class used to perform building ">
    public static class Builder {
        private static final Date defaultFromTime = CalendarUtil.parseDate("20000101000000");
        private static final Date defaultToDateTime = CalendarUtil.parseDate("21000101000000");
        /**
         * Reuses the outer sentinel instance so a Lock built without a key still fails
         * hasLockKey's reference check.
         */
        private static final byte[] emptyLockKey = Lock.emptyLockKey;

        private String deviceName;
        private String deviceType;
        private String locationKey;
        private Date fromDateTime = defaultFromTime;
        private Date toDateTimeExclusive = defaultToDateTime;
        private String lockAddress;
        private byte[] lockKeyCode = emptyLockKey;
        private String installedVersion;
        private String recommendedVersion;

        public Builder() {
            // Empty constructor.
        }

        public Builder addDeviceName(String name) {
            deviceName = name;
            return this;
        }

        public Builder addDeviceType(String lockType) {
            deviceType = lockType;
            return this;
        }

        public Builder addLocationKey(String key) {
            locationKey = key;
            return this;
        }

        public Builder addKeyValidityStart(Date from) {
            fromDateTime = from;
            return this;
        }

        public Builder addKeyValidityEnd(Date dateTime) {
            toDateTimeExclusive = dateTime;
            return this;
        }

        public Builder addLockAddress(String address) {
            lockAddress = address;
            return this;
        }

        /**
         * Passing null makes build produce a lock with isSavedInTes false, and __serialize then
         * writes the null-key marker.
         */
        public Builder addLockKeyCode(byte[] code) {
            lockKeyCode = code;
            return this;
        }

        public Builder addInstalledVersion(String versions) {
            installedVersion = versions;
            return this;
        }

        public Builder addRecommendedVersion(String versions) {
            recommendedVersion = versions;
            return this;
        }

        public Lock build() {
            return new Lock(deviceName, deviceType, locationKey,
                            fromDateTime, toDateTimeExclusive, lockAddress,
                            lockKeyCode, installedVersion, recommendedVersion);
        }
    }
    //</editor-fold>
}
