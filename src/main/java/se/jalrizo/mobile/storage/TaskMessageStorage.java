/*
 * Keeps queued task messages in Floggy storage, where alarm messages and visit messages are two
 * separately stored classes. store and delete pick the class with instanceof. loadAll reads each
 * class sorted by TaskQueuedComparator and appends the alarms before the visits, and
 * deleteAllTasks clears both classes. The two Class objects are looked up once by loadClass and
 * cached in static fields that all these methods share.
 */
package se.jalrizo.mobile.storage;

import java.util.Vector;

import net.sourceforge.floggy.persistence.Comparator;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.data.AlarmTaskMessage;
import se.jalrizo.mobile.data.TaskMessage;
import se.jalrizo.mobile.data.VisitTaskMessage;

public class TaskMessageStorage {
	public void store(TaskMessage taskMessage) {
		try {
			EventLog.add("Storing taskmessage "+taskMessage.toString());
			// A TaskMessage of any other type is logged here but neither saved nor reported as an
			// error.
			if (taskMessage instanceof AlarmTaskMessage) {
				PersistableManager.getInstance().save((AlarmTaskMessage) taskMessage);	
			} else if (taskMessage instanceof VisitTaskMessage){
				PersistableManager.getInstance().save((VisitTaskMessage) taskMessage);
			}
		} catch (FloggyException e) {
			EventLog.addError("Failed to save task message.", e);
		}
	}

	public void delete(TaskMessage taskMessage) {
		try {
			EventLog.add("Deleting taskmessage "+taskMessage.toString());
			if (taskMessage instanceof AlarmTaskMessage) {
				PersistableManager.getInstance().delete((AlarmTaskMessage) taskMessage);	
			} else if (taskMessage instanceof VisitTaskMessage){
				PersistableManager.getInstance().delete((VisitTaskMessage) taskMessage);
			}
		} catch (FloggyException e) {
			EventLog.addError("Failed to delete task message.", e);
		}
	}

	public Vector loadAll() {
		Vector taskMessages = new Vector();
		try {
			//Alarms
			ObjectSet objectSet = PersistableManager.getInstance().find(alarmTaskMessageClass == null? alarmTaskMessageClass = loadClass("se.jalrizo.mobile.data.AlarmTaskMessage") : alarmTaskMessageClass, null, new TaskQueuedComparator());
			for (int i = 0; i < objectSet.size(); i++) {
				EventLog.add("Loading stored TaskMessage.");
				taskMessages.addElement(objectSet.get(i));
			}
			//Visits
			objectSet = PersistableManager.getInstance().find(visitTaskMessageClass == null? visitTaskMessageClass = loadClass("se.jalrizo.mobile.data.VisitTaskMessage") : visitTaskMessageClass, null, new TaskQueuedComparator());
			for (int i = 0; i < objectSet.size(); i++) {
				EventLog.add("Loading stored TaskMessage.");
				taskMessages.addElement(objectSet.get(i));
			}
		} catch (Exception e) {
			EventLog.addError("Failed to load all task messages.", e);
			// After a failure every stored alarm and visit is deleted, yet the vector returned
			// below still holds whatever was added before the exception, so it can be partial.
			deleteAllTasks();
		}
		return taskMessages;
	}


	public void deleteAllTasks() {
		try {
			EventLog.add("Removing all tasks...");
			// If this first deleteAll throws, the visit deleteAll below is skipped.
			PersistableManager.getInstance().deleteAll(alarmTaskMessageClass == null ? alarmTaskMessageClass = loadClass("se.jalrizo.mobile.data.AlarmTaskMessage") : alarmTaskMessageClass);
			PersistableManager.getInstance().deleteAll(visitTaskMessageClass == null ? visitTaskMessageClass = loadClass("se.jalrizo.mobile.data.VisitTaskMessage") : visitTaskMessageClass);
		} catch (Exception e) {
			EventLog.addError("Failed to remove all tasks.", e);
		}		
	}

	class TaskQueuedComparator implements Comparator {
		/**
		 * Compares queue times as longs rather than subtracting them, so the int result cannot
		 * overflow. A null queue time throws. Messages queued in the same millisecond, such as a
		 * visit's end and its time report, keep the order they were stored in.
		 */
		public int compare(Persistable o1, Persistable o2) {
			TaskMessage tm1 = (TaskMessage) o1;
			TaskMessage tm2 = (TaskMessage) o2;
			// Example: times 1000 and 2000 give -1 from this first branch; two messages both at
			// 1000 with ids 7 and 8 give -1 from the id branch.
			if (tm1.getTimeWhenPutIntoQueue().getTime() < tm2.getTimeWhenPutIntoQueue().getTime()) {
				return -1;	
			} else if (tm1.getTimeWhenPutIntoQueue().getTime() > tm2.getTimeWhenPutIntoQueue().getTime()) {
				return 1;
			} else if (tm1.getTaskMessageId() < tm2.getTaskMessageId()) {
				return -1;
			} else if (tm1.getTaskMessageId() > tm2.getTaskMessageId()) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	static Class alarmTaskMessageClass;
	static Class visitTaskMessageClass;
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException classnotfoundexception) {
			throw new NoClassDefFoundError(classnotfoundexception.getMessage());
		}
	}
}
