/*
 * Bundle of visit-related data for a user, stored as one Floggy record. The User and five Vectors
 * are written in a fixed order and read back in the same order. delete removes the persistables
 * inside four of the vectors, and __delete routes the framework's delete call through it.
 * hasUnsavedChanges is transient, so it is never written and starts false.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Deletable;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.PersistableMetadataManager;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.util.FloggyUtil;

public class RequiredVisitData implements Persistable, Deletable, __Persistable {
    
    public User user;
    public Vector serviceList;
    public Vector visitExceptionCancel;
    public Vector visitExceptionMissed;
    public Vector plannedVisits;
    public Vector alarmReasons;
    public transient boolean hasUnsavedChanges;
    private int __id = -1;
    
    public RequiredVisitData() {
        hasUnsavedChanges = false;
    }
    
    /**
     * Covers serviceList, visitExceptionCancel, visitExceptionMissed and alarmReasons;
     * plannedVisits and user are not touched here.
     */
    public void delete() throws FloggyException {
        FloggyUtil.deleteVectorWithPersistables(serviceList);
        FloggyUtil.deleteVectorWithPersistables(visitExceptionCancel);
        FloggyUtil.deleteVectorWithPersistables(visitExceptionMissed);
        FloggyUtil.deleteVectorWithPersistables(alarmReasons);
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "RequiredVisitData750435544";
    }

    public void __deserialize(byte[] data, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        String recordStoreVersion = PersistableMetadataManager.getRMSBasedMetadata("se.jalrizo.mobile.data.RequiredVisitData")
                .getRecordStoreVersion();
        if (recordStoreVersion == null) {
            recordStoreVersion = PersistableMetadataManager.getRMSVersion();
        }
        // For version 1.4.0 only, the leading four-byte int written by __serialize is skipped.
        if (recordStoreVersion.equals("1.4.0")) {
            stream.skipBytes(4);
        }
        // Order must match __serialize: user first, then serviceList, visitExceptionCancel,
        // visitExceptionMissed, plannedVisits and alarmReasons. A changed order would misread
        // every later field.
        user = (User) SerializationManager.readPersistable(stream, new User(), lazy);
        serviceList = SerializationManager.readVector(stream, lazy);
        visitExceptionCancel = SerializationManager.readVector(stream, lazy);
        visitExceptionMissed = SerializationManager.readVector(stream, lazy);
        plannedVisits = SerializationManager.readVector(stream, lazy);
        alarmReasons = SerializationManager.readVector(stream, lazy);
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
        // The User is written as a nested persistable together with its class name, so
        // readPersistable can rebuild it into the new User passed in on read.
        SerializationManager.writePersistable(stream, "se.jalrizo.mobile.data.User", user);
        SerializationManager.writeVector(stream, serviceList);
        SerializationManager.writeVector(stream, visitExceptionCancel);
        SerializationManager.writeVector(stream, visitExceptionMissed);
        SerializationManager.writeVector(stream, plannedVisits);
        SerializationManager.writeVector(stream, alarmReasons);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * The framework's delete hook does the same vector cleanup as delete.
     */
    public void __delete() throws FloggyException {
        delete();
    }

    public Object __getIndexValue(String indexName) {
        return null;
    }
}
