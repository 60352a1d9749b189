/*
 * Holds a person's details, door and key information and any locks, and persists them with Floggy
 * under a per-class strategy. getKey supplies identity by picking ssn, then alarm code, then the
 * full name, and equals compares those keys. Locks live in an array that putLockInfo grows by one
 * entry and getLockInfoByAddress searches by lock address. The copy constructor builds a new Lock
 * for each entry. Unlike the other persisted data classes, __serialize writes no leading header
 * and __deserialize skips none, and the lock array follows a marker byte.
 */
package se.jalrizo.mobile.dm80.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Deletable;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationManager;
import net.sourceforge.floggy.persistence.impl.__Persistable;
import net.sourceforge.floggy.persistence.strategy.PerClassStrategy;

import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.util.FloggyUtil;

public class PersonInfo implements Persistable,Deletable, PerClassStrategy, __Persistable {
    public String alarmCode;
    public String id;
    public String ssn;
    public String firstName;
    public String lastName;
    public String address;
    public String zipCode;
    public String city;
    public String doorCode;
    public String keyInfo;
    public String phoneNo;
    public String importantNotes;
    public String routeDescription;
	public String rfid;

	/**
	 * Saved to record store
	 */
	boolean hasPhoniroLock;
	
	/**
	 * Starts as an empty array so the lock methods can read its length directly.
	 */
	public Lock[] locks = new Lock[0]; 
	
	private int __id = -1;
	
	public PersonInfo(){}
	
	/**
	 * Copies every field. Strings are shared, but locks go through copyLocksTo, so the copy holds
	 * its own Lock objects.
	 */
	public PersonInfo(PersonInfo info){
		alarmCode = info.alarmCode;
		id = info.id;
	    ssn = info.ssn;
	    firstName = info.firstName;
	    lastName = info.lastName;
	    address = info.address;
	    zipCode = info.zipCode;
	    city = info.city;
	    doorCode = info.doorCode;
	    keyInfo = info.keyInfo;
	    phoneNo = info.phoneNo;
	    importantNotes = info.importantNotes;
	    routeDescription = info.routeDescription;
	    rfid = info.rfid;
	    hasPhoniroLock = info.hasPhoniroLock;
	    
	    info.copyLocksTo(this);
	}
	
	/**
	 * Replaces target's array with a new one of the same length, holding a new Lock built from
	 * each of this object's locks.
	 */
	public void copyLocksTo(PersonInfo target) {
		target.locks = new Lock[locks.length];
		for(int i=0; i<locks.length; ++i)
			target.locks[i] = new Lock(locks[i]);
	}
    
    /**
     * Returns "first last" only when both parts are non-null, otherwise an empty string, never
     * null.
     */
    public String getName(){
    	return (firstName!=null && lastName!=null)
    			? new StringBuffer(firstName).append(' ').append(lastName).toString()
    			: "";
    }
    
    /**
     * @return SSN, alarm code or name if ssn and alarm code missing
     */
    public String getKey(){
		// Empty strings count as missing. For example, ssn "" with alarmCode "A1" gives "A1".
		return ssn!=null && ssn.length()>0 
				? ssn 
				: (alarmCode!=null && alarmCode.length()>0) 
					? alarmCode
					: getName();
    }
    
    public String getId() {
		return id;
	}
    
	/**
	 * Equality uses the key only, so two objects with the same ssn are equal even if every other
	 * field differs.
	 */
	public boolean equals(Object object){
		if(object instanceof PersonInfo)
			return ((PersonInfo)object).getKey().equals(getKey());
		else
			return false;
	}
	
	public String toString(){
		return new StringBuffer().append("PersonInfo: ").append(getKey()).toString();
	}

	/**
	 * Adds lockInfo only if no stored lock has the same address; otherwise it returns the stored
	 * lock and discards the argument. For example, with two locks stored, a new address yields an
	 * array of three with lockInfo last.
	 */
	public Lock putLockInfo(Lock lockInfo) {
		Lock[] existingLocks = locks;
		Lock foundLockInfo = getLockInfoByAddress(lockInfo.tbdn().lockAddress());
		if(foundLockInfo==null){
			locks = new Lock[existingLocks.length+1];
			for(int i=0; i<existingLocks.length; ++i)
				locks[i] = existingLocks[i];
			locks[existingLocks.length] = lockInfo;
			return lockInfo;
		}else
			return foundLockInfo;
	}

	public Lock[] lockInfo() {
		return locks;
	}
	
	/**
	 * True when any lock is stored or the boolean lock flag is set.
	 */
	public boolean hasLock() {
		return locks.length>0 || hasPhoniroLock;
	}	

	/**
	 * Linear search that returns the first lock whose address matches. A null address matches
	 * nothing.
	 */
	public Lock getLockInfoByAddress(String lockAddress) {
		if(lockAddress==null)
			return null;
		for(int i=0; i<locks.length; ++i){
			Lock lockInfo = locks[i];
			if(lockAddress.equals(lockInfo.tbdn().lockAddress()))
				return lockInfo;
		}
		return null;
	}

	/**
	 * Clears every data field, the locks and the lock flag, but leaves __id unchanged.
	 */
	public void reset() {
		rfid = null;
		routeDescription = null;
		importantNotes = null;
		phoneNo = null;
		keyInfo = null;
		doorCode = null;
		city = null;
		zipCode = null;
		address = null;
		lastName = null;
		firstName = null;
		ssn = null;
		id = null;
		alarmCode = null;
		
		locks = new Lock[0];
		hasPhoniroLock = false;
	}
	
    /**
     * Fixed record store name shared by all PersonInfo objects.
     */
    public String getRecordStoreName(){
		return "PersonInfo";
	}

	/**
	 * Removes stored locks only when there are any. __delete forwards here.
	 */
	public void delete() throws FloggyException{
		if(locks.length>0)
			FloggyUtil.deletePersistable(locks);
	}

	public int __getId() {
		return __id;
	}

	public void __setId(int i) {
		__id = i;
	}

	/**
	 * Reads fields in the exact order __serialize writes them, with no header to skip.
	 */
	public void __deserialize(byte[] bs, boolean z) throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
		alarmCode = SerializationManager.readString(stream);
		id = SerializationManager.readString(stream);
		ssn = SerializationManager.readString(stream);
		firstName = SerializationManager.readString(stream);
		lastName = SerializationManager.readString(stream);
		address = SerializationManager.readString(stream);
		zipCode = SerializationManager.readString(stream);
		city = SerializationManager.readString(stream);
		doorCode = SerializationManager.readString(stream);
		keyInfo = SerializationManager.readString(stream);
		phoneNo = SerializationManager.readString(stream);
		importantNotes = SerializationManager.readString(stream);
		routeDescription = SerializationManager.readString(stream);
		rfid = SerializationManager.readString(stream);
		hasPhoniroLock = stream.readBoolean();
		// marker byte: 0 = array follows, otherwise null
		if(stream.readByte() == 0){
			// Each of the count locks is read as a nested persistable into a fresh Lock.
			int count = stream.readInt();
			locks = new Lock[count];
			for(int i=0; i<count; ++i)
				locks[i] = (Lock) SerializationManager.readPersistable(stream, new Lock(), z);
		}else
			locks = null;
		stream.close();
	}

	public byte[] __serialize(boolean z) throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		SerializationManager.writeString(stream, alarmCode);
		SerializationManager.writeString(stream, id);
		SerializationManager.writeString(stream, ssn);
		SerializationManager.writeString(stream, firstName);
		SerializationManager.writeString(stream, lastName);
		SerializationManager.writeString(stream, address);
		SerializationManager.writeString(stream, zipCode);
		SerializationManager.writeString(stream, city);
		SerializationManager.writeString(stream, doorCode);
		SerializationManager.writeString(stream, keyInfo);
		SerializationManager.writeString(stream, phoneNo);
		SerializationManager.writeString(stream, importantNotes);
		SerializationManager.writeString(stream, routeDescription);
		SerializationManager.writeString(stream, rfid);
		stream.writeBoolean(hasPhoniroLock);
		// A null array is written as marker 1 with nothing after it. Otherwise the code writes
		// marker 0, the count, and then each lock.
		if(locks == null)
			stream.writeByte(1);
		else{
			stream.writeByte(0);
			int length = locks.length;
			stream.writeInt(length);
			for(int i=0; i<length; ++i)
				SerializationManager.writePersistable(stream, "se.jalrizo.mobile.lock.Lock", locks[i]);
		}
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws FloggyException {
		delete();
	}

	/**
	 * Maps the index names byRFID, byID, bySSN and byAlarmCode to their fields. Any other name
	 * gives null.
	 */
	public Object __getIndexValue(String s) {
		if("byRFID".equals(s))
			return rfid;
		if("byID".equals(s))
			return id;
		if("bySSN".equals(s))
			return ssn;
		if("byAlarmCode".equals(s))
			return alarmCode;
		return null;
	}
	
}
