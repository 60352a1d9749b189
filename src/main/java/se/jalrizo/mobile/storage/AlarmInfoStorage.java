/*
 * Stores Alarm objects through Floggy's PersistableManager and offers lookups by operator (newest
 * first) and by record id, plus removal of completed alarms older than a given time or of all
 * alarms. Failures are logged to EventLog rather than thrown, so callers get null, an empty Vector
 * or a silent no-op. The shared instance comes from the MIDlet's storage facade.
 */
package se.jalrizo.mobile.storage;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Comparator;
import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.Alarm;

public class AlarmInfoStorage {


	public static AlarmInfoStorage get() {
		return TmMIDlet.get().getStorageFacade().getAlarmInfoStorage();
	}

	public void storeAlarmInfo(Alarm newAlarm) {
		try {
			PersistableManager.getInstance().save(newAlarm);
		} catch (FloggyException e) {
			EventLog.addError("Failed to save alarm", e);
		}
	}
	
	/**
	 * Cached Alarm Class, filled on first use by classForName and shared by every query here.
	 */
	static Class alarmClass;
	
	/**
	 * Matches only alarms whose status is "Completed" and whose registration time is strictly
	 * before date; any exception, not just storage errors, is logged and swallowed.
	 */
	public void deleteOldEntries(Date date) throws IOException {
		try {
			ObjectSet vec = PersistableManager.getInstance().find(alarmClass==null ? (alarmClass = classForName("se.jalrizo.mobile.dm80.data.Alarm")):alarmClass, new OldAlarmFilter(date), null);
			for (int i = 0; i < vec.size(); i++) {
				PersistableManager.getInstance().delete(vec.get(i));
			}
		} catch(Exception e) {
			EventLog.addError("Failed to delete old alarms.", e);
		}
	}

	public Vector getLightAlarms(String operatorID) {
		try {
			// Results are limited to the given operator and ordered by AlarmRegisteredComparator,
			// latest registration first.
			ObjectSet vec = PersistableManager.getInstance().find(alarmClass==null ? (alarmClass = classForName("se.jalrizo.mobile.dm80.data.Alarm")):alarmClass, new OperatorFilter(operatorID), new AlarmRegisteredComparator(), true);
			Vector res = new Vector(vec.size());
			for (int i = 0; i < vec.size(); i++) {
				res.addElement(vec.get(i));
			}
			return res;
		}catch(Exception e) {
			// Any read failure wipes every stored alarm, so callers see an empty list and earlier
			// alarms are gone.
			EventLog.addError("Failed to get alarms.", e);
			// Clear all stored alarm records.
			deleteAllAlarms();
			return new Vector();
		}
	}

	public Alarm getAlarm(int alarmId) {
		try {
			// Loads the record with this storage id into a fresh Alarm; on failure null is
			// returned.
			Alarm exAlarm = new Alarm();
			PersistableManager.getInstance().load(exAlarm, alarmId);

			return exAlarm;
		} catch (Exception e) {
			EventLog.addError("Failed to get alarm.", e);
		}
		return null;
	}
	
	public void deleteAllAlarms() {
		try {
			EventLog.add("Removing all alarms...");
			PersistableManager.getInstance().deleteAll(alarmClass==null ? (alarmClass = classForName("se.jalrizo.mobile.dm80.data.Alarm")):alarmClass);
		} catch (FloggyException e) {
			EventLog.addError("Failed to delete all stored alarms.", e);
		}
	}

	class AlarmRegisteredComparator  implements Comparator {

		/**
		 * Returns 1 when the first alarm is older, so the sort puts newer alarms first; equal
		 * times give 0.
		 */
		public int compare(Persistable o1, Persistable o2) {
			Alarm alarm1 = (Alarm) o1;
			Alarm alarm2 = (Alarm) o2;

			if(alarm1.getTimeRegistered().getTime() <  alarm2.getTimeRegistered().getTime() )
				return 1;
			else if(alarm1.getTimeRegistered().getTime() >  alarm2.getTimeRegistered().getTime())
				return -1;
			else
				return 0;
		}

	}

	class OperatorFilter  implements Filter  {

		String operator;

		OperatorFilter(String operator){
			this.operator = operator;
		}

		public boolean matches(Persistable persistable) {
			Alarm al = (Alarm) persistable;
			// Exact, case-sensitive match on the operator string.
			return al.getOperator().equals(operator);
		}
	}
	
	
	public void deleteAlarmInfo(Alarm alarm) {
		try {
			EventLog.add("Removing LightAlarmInfo...");
			PersistableManager.getInstance().delete(alarm);
		} catch (FloggyException e) {
			EventLog.addError("Failed to delete LightAlarmInfo.", e);
		}
	}
		

	
	class AlarmNrFilter  implements Filter  {

		String alarmNr;

		AlarmNrFilter(String alarmNr){
			this.alarmNr = alarmNr;
		}

		public boolean matches(Persistable persistable) {
			Alarm al = (Alarm) persistable;
			// Called on the filter's string, so a null alarm number on the record simply does not
			// match.
			return alarmNr.equals(al.getAlarmNr());
		}
	}			
	
	
	class OldAlarmFilter  implements Filter  {

		Date dateTimeLimit;

		OldAlarmFilter(Date dateTimeLimit){
			this.dateTimeLimit = dateTimeLimit;
		}

		public boolean matches(Persistable persistable) {
			Alarm al = (Alarm) persistable;
			return "Completed".equals(al.getStatus()) && al.getTimeRegistered().getTime() < dateTimeLimit.getTime();
		}
	}	
	
	/**
	 * Turns a missing class into NoClassDefFoundError, an unchecked error that none of the catch
	 * blocks here stop.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
	
}
