package se.jalrizo.mobile.storage;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.IndexFilter;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.dm80.PersonInfoRequest;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.util.StringUtil;

/**
 * Utility class used to store information about persons.
 */

public class PersonInfoStorage {
	
	/**
	 * Starts at the number of records already stored, is reset by deleteAll and raised by store.
	 */
	private int personInfoCount;
	
	public PersonInfoStorage() {
		try {
			personInfoCount = PersistableManager.getInstance().find(personInfoClass==null ? (personInfoClass = classForName("se.jalrizo.mobile.dm80.data.PersonInfo")):personInfoClass, null, null).size();
		} catch (FloggyException e) {
			EventLog.addError("Failed to count person info.", e);
		}
	}
	
	public void deleteAll() {
		PersistableManager pm = PersistableManager.getInstance();
		this.personInfoCount = 0;

		EventLog.add("Deleting all PersonInfo.");
		try {
			// Shuts the manager down before deleting, presumably so open stores are closed.
			pm.shutdown();
			// Stored alarms point at their person in this store, so those persons stay and a
			// monitored or finished alarm can still be loaded; the register's persons go.
			Hashtable alarmPersons = new Hashtable();
			ObjectSet alarms = pm.find(classForName("se.jalrizo.mobile.dm80.data.Alarm"), null, null);
			for (int i = 0; i < alarms.size(); i++) {
				try {
					PersonInfo person = ((Alarm) alarms.get(i)).personInfo;
					if (person != null) {
						alarmPersons.put(new Integer(person.__getId()), person);
					}
				} catch (FloggyException e) {
					EventLog.addError("Failed to load an alarm's person info.", e);
				}
			}
			ObjectSet persons = pm.find(personInfoClass==null ? (personInfoClass = classForName("se.jalrizo.mobile.dm80.data.PersonInfo")):personInfoClass, null, null, true);
			for (int i = 0; i < persons.size(); i++) {
				PersonInfo person = (PersonInfo) persons.get(i);
				if (!alarmPersons.containsKey(new Integer(person.__getId()))) {
					pm.delete(person);
				}
			}
		} catch (FloggyException e) {
			EventLog.addError("Failed deleting all person info.", e);
		}
	}

	static Class personInfoClass;
	

	private PersonInfo findByIndex(IndexFilter filter) {

		PersistableManager pm = PersistableManager.getInstance();

		try {
			// Only the first match for the index key is returned.
			ObjectSet vec = pm.find(personInfoClass==null ? (personInfoClass = classForName("se.jalrizo.mobile.dm80.data.PersonInfo")):personInfoClass, filter, false);
			return vec.size() > 0 ? ((PersonInfo)vec.get(0)): null;

		} catch (FloggyException e) {
			EventLog.addError("Failed to find by index.", e);
			return null;
		}


	}

	/**
	 * A null key means no match, and the storage is never queried.
	 */
	private PersonInfo findByIndex(String indexName,Object key) {

		if(key == null) return null;

		IndexFilter indexFilter = new IndexFilter(indexName, key);

		return findByIndex(indexFilter);
	}

	/**
	 * Finds persons whose name, address, zip code, city or SSN contains the search key.
	 * 
	 * @param searchKey
	 * @return matching PersonInfo-objects
	 */
	public Vector findMany(final String searchKey) {
		
		Vector result = new Vector();

		if(searchKey == null) return result;
		
		final PersistableManager pm = PersistableManager.getInstance();

		Filter partialSearchFilter = new Filter() {
			
			int foundCount = 0;

			public boolean matches(Persistable persistable) {

				PersonInfo person = (PersonInfo) persistable;
				
				boolean foundMatchingField = false;
				
				foundMatchingField = StringUtil.contains(person.firstName, searchKey) ||
									 StringUtil.contains(person.lastName, searchKey)  ||
									 StringUtil.contains(person.address, searchKey)   ||
									 StringUtil.contains(person.zipCode, searchKey)   ||
									 StringUtil.contains(person.city, searchKey)      ||
									 StringUtil.contains(person.ssn, searchKey);
				
				if(foundMatchingField) foundCount++;
				
				// After the tenth match every further record is rejected, so at most ten persons
				// are returned. The counter lives in this filter instance only.
				if(foundCount > 10) {
					return false;
				}

				return foundMatchingField;
			}
		};
		
		try {
			ObjectSet vec = pm.find(personInfoClass==null ? (personInfoClass = classForName("se.jalrizo.mobile.dm80.data.PersonInfo")):personInfoClass, partialSearchFilter, null, false);
			for(int i=0; i<vec.size(); i++) {
				result.addElement(vec.get(i));
			}				

		} catch (FloggyException e) {
			EventLog.addError("Failed to find many.", e);
		}
		
		return result;
	}
	
	/**
	 * Find a PersonInfo (if any) in storage. Start by searching by id,
	 * then SSN, then alarm code. If no match is found, returns null.
	 * @param personInfo
	 * @return the stored PersonInfo or null
	 */
	public PersonInfo findPerson(PersonInfo personInfo) {
		
		if(personInfo == null || isEmpty()) {
			return null;
		}
		
		PersonInfo pi = findPersonInfoById(personInfo.id);
		if (pi == null){
			pi = findPersonInfoBySSN(personInfo.ssn);
			if (pi == null){
				pi = findPersonInfoByAlarmCode(personInfo.alarmCode);
			}
		}
		return pi;
	}
	
	
	private PersonInfo findPersonInfoByAlarmCode(String alarmCode) {
		return findByIndex("byAlarmCode", alarmCode);
	}

	private PersonInfo findPersonInfoBySSN(String ssn) {
		return findByIndex("bySSN", ssn);
	}

	/**
	 * Find a PersonInfo by id.
	 * @param id
	 * @return null if not exist
	 */
	public PersonInfo findPersonInfoById(String id) {
		
		// An empty id is treated as absent; a null id reaches findByIndex, which also returns
		// null.
		if (id != null && id.length() == 0){
			return null;
		}
		return findByIndex("byID", id);
	}

	/**
	 * The key is tried as an SSN first, then as an alarm code.
	 */
	public PersonInfo findPersonInfoByKey(String personInfoKey) {
		
		PersonInfo pi = findPersonInfoBySSN(personInfoKey);
		if(pi == null)
			return findByIndex("byAlarmCode", personInfoKey);
		return pi;
	}
	
	public PersonInfo findPersonInfoByRFID(String rfidKey) {
		return findByIndex("byRFID", rfidKey);
	}	
	
	public boolean isEmpty() {
	    return this.personInfoCount == 0;
	}
	
	public int size() {
		return personInfoCount;
	}
	
	/**
	 * Replaces all stored PersonInfo-objects with the given ones.
	 * @param responses 
	 * @throws IOException
	 */
	public void store( PersonInfoRequest.ReusingObjectParseEnumeration responses) throws IOException {
		
		PersistableManager pm = PersistableManager.getInstance();
		deleteAll();
		
	    try {
	    	
	    	while(responses.hasMoreElements()) { 
	    		PersonInfo person = (PersonInfo) responses.nextElement();

	    		pm.batchSave(person);
	    		personInfoCount++;
	    	}
	    	
			EventLog.add("Stored " + personInfoCount + " PersonInfo-objects.");
	    	
	    } catch (FloggyException e) {
	    	EventLog.addError("Failed storing person info.", e);
		}
	}
	
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
}
