/*
 * Connection settings kept as one Floggy record: a comma-separated server address string and a
 * phone number. The two server addresses are derived from that string on demand and cached in
 * transient fields. setServerAddress clears the cache and setServerAddresses rebuilds the string,
 * so the string and the cache stay in step. Only serverAddress and phoneNumber are serialized.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.util.StringUtil;

public class StoredSettings implements Persistable, __Persistable {
    
    /**
     * Comma-separated list in which the first entry is server 1 and the second is server 2; the
     * getters never read further entries.
     */
    private String serverAddress = "";
    private String phoneNumber = "";
    /**
     * Cache for getServerAddress and getServer2Address; null means the value has not yet been
     * derived from serverAddress.
     */
    transient String server1Address = null;
    transient String server2Address = null;
    private int __id = -1;
    
    public StoredSettings() {
    }
    
    /**
     * Copies field by field, including the caches, so the copy returns the same addresses without
     * splitting the string again.
     */
    public static StoredSettings getCopy(StoredSettings settings) {
        StoredSettings result = new StoredSettings();
        result.serverAddress = settings.serverAddress;
        result.phoneNumber = settings.phoneNumber;
        result.server1Address = settings.server1Address;
        result.server2Address = settings.server2Address;
        return result;
    }
        
    /**
     * The cached addresses are cleared, so the getters split the new string.
     */
    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        server1Address = null;
        server2Address = null;
    }
    
    public String getServerAddress() {
        // The string is split once and the result cached. For example, "a,b" gives "a" here, and
        // an empty string yields "".
        if (server1Address == null) {
            if (serverAddress.length() > 0) {
                System.out.println("ServerAddress: " + serverAddress);
                String[] addresses = StringUtil.split(serverAddress, ',');
                if (addresses.length > 0) {
                    server1Address = addresses[0];
                } else {
                    server1Address = "";
                }
                System.out.println("ServerAddress1 after: " + server1Address);
            } else {
                server1Address = "";
            }
        }
        return server1Address;
    }

    public String getServer2Address() {

        if (server2Address == null) {
            if (serverAddress.length() > 0) {
                String[] addresses = StringUtil.split(serverAddress, ',');
                // Needs at least two entries: "a,b" gives "b", while "a" alone gives "".
                if (addresses.length > 1) {
                    server2Address = addresses[1];
                } else {
                    server2Address = "";
                }
            } else {
                server2Address = "";
            }
        }
        return server2Address;
    }

    /**
     * Sets the caches directly and rebuilds the stored string, so ("a", "b") becomes "a,b".
     */
    public void setServerAddresses(String server1Address, String server2Address) {
        this.server1Address = server1Address;
        this.server2Address = server2Address;
        Vector addresses = new Vector();
        addresses.addElement(server1Address);
        addresses.addElement(server2Address);
        serverAddress = StringUtil.join(addresses, ",");
    }
    
    public String getPhoneNumber() {
        return phoneNumber;
    }
    
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "StoredSettings1446240772";
    }

    public void __deserialize(byte[] data, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.data.StoredSettings")
                .getRecordStoreVersion();
        if (recordStoreVersion == null) {
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        }
        // For version 1.4.0 only, the leading four-byte int written by __serialize is skipped.
        if (recordStoreVersion.equals("1.4.0")) {
            stream.skipBytes(4);
        }
        serverAddress = SerializationManager.readString(stream);
        phoneNumber = SerializationManager.readString(stream);
        stream.close();
    }

    public byte[] __serialize(boolean isRealObject) throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        if (isRealObject) {
            stream.writeInt(1);
            int i = 0;
        } else {
            stream.writeInt(0);
        }
        SerializationManager.writeString(stream, serverAddress);
        SerializationManager.writeString(stream, phoneNumber);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * The record holds no nested persistables, so there is nothing extra to remove.
     */
    public void __delete() throws net.sourceforge.floggy.persistence.FloggyException {}

    public Object __getIndexValue(String indexName) {
        return null;
    }
}
