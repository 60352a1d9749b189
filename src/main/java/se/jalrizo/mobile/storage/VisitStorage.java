/*
 * Stores and reads Visit records through the Floggy PersistableManager. It loads a visit by
 * storage id, saves a visit, deletes old finished visits and loads an operator's visits sorted by
 * time, pruning old finished ones along the way. Almost every failure is logged to EventLog and
 * swallowed: getVisit returns null, getLightVisits returns null if an old visit cannot be loaded
 * or deleted, and a failed search there wipes all visits. The lazily cached visitClass is shared
 * by the three class-wide queries.
 */
package se.jalrizo.mobile.storage;

import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Comparator;
import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.util.CalendarUtil;

public class VisitStorage {
    /**
     * Filled on first use through classForName by deleteOldEntries, getLightVisits or
     * deleteAllVisits, then reused by all three.
     */
    static Class visitClass;

    /**
     * Returns the instance held by the app's storage facade rather than creating a new one.
     */
    public static VisitStorage get(){
        return TmMIDlet.get().getStorageFacade().getVisitStorage();
    }

    /**
     * Loads into a fresh Visit; any exception is logged and null is returned, so callers must
     * handle null.
     */
    public Visit getVisit(int storageId){
        try {
            Visit v = new Visit();
            PersistableManager.getInstance().load(v, storageId);
            return v;
        } catch (Exception e) {
            EventLog.addError("Failed to get visit with storageId=" + storageId, e);
        }
        return null;
    }

    /**
     * A failed save is only logged; the caller is not told.
     */
    public void storeVisit(Visit visit){
        try {
            PersistableManager.getInstance().save(visit);
        } catch (Exception e) {
            EventLog.addError("Failed to save visit", e);
        }
    }

    /**
     * Delete old finished visits from persistable store.
     *
     * @param visitEndTimeOlderThan Only finished visits (or visits with an exception) with startTime before this date will be deleted.
     */
    public void deleteOldEntries(Date visitEndTimeOlderThan) {
        try {
            ObjectSet os = PersistableManager.getInstance().find(
                visitClass == null ? (visitClass = classForName("se.jalrizo.mobile.dm80.data.Visit")) : visitClass,
                new OldVisitFilter(visitEndTimeOlderThan),
                null);

            // An empty result returns early, so nothing is logged when there is nothing to delete.
            if(os.size()==0){
                return;
            }

            EventLog.add("Deleting old visits...");

            for(int i=0; i<os.size(); i++){
                PersistableManager.getInstance().delete(os.get(i));
            }
            EventLog.add("Finished deleting old visits.");
        } catch (Exception e) {
            EventLog.addError("Failed to delete all old visits.", e);
        }
    }

    /**
     * Searches this operator's visits, sorted by VisitTimeComparator. Each visit is kept if it is
     * still active or recent; otherwise it is deleted from the store and left out of the returned
     * Vector.
     */
    public Vector getLightVisits(String operator){
    	
    	Vector visits = new Vector();

        ObjectSet visitFromDb;
        try {
            
        	visitFromDb = PersistableManager.getInstance().find(
                    visitClass == null ? (visitClass = classForName("se.jalrizo.mobile.dm80.data.Visit")) : visitClass,
                    new OperatorFilter(operator),
                    new VisitTimeComparator(),
                    true);
                    
            // The cutoff is now minus timeToStoreFinishedVisits seconds; a setting of 86400 puts
            // it one day before now.
            Date formerDate = CalendarUtil.addSeconds(CalendarUtil.getTime(), - Session.get().getSettings().timeToStoreFinishedVisits);
            EventLog.add("Removing visits made before:" + formerDate.toString());
            
            for (int i = 0; i < visitFromDb.size(); i++) {
                Visit visit = (Visit) visitFromDb.get(i); 
                // Because && binds tighter than ||, a visit is kept if it is neither finished nor
                // has an exception, or if it started at or after the cutoff. For example, with a
                // one-day setting, a finished visit that started two days ago goes to the delete
                // branch.
                if(!visit.isFinished() && !visit.hasException() || visit.startTime.getTime() >= formerDate.getTime()){
                    EventLog.add("Fresh finished visit:" +visit.getName());
                    visits.addElement(visit);
                } else {
                	EventLog.add("Old finished visit:" + visit.endTime);
                	// fetch large content
                	try {
                		if (!visit.isFullyLoaded()) {
                			visit.loadFully();
                    	}
                	} catch (FloggyException e) {
                		EventLog.addError("Failed to load visit.", e);
                		// Returning null drops the visits collected so far, so the caller gets
                		// null rather than a partial list.
                		return null;
                	}
                	try {
            			PersistableManager.getInstance().delete(visit);
            			EventLog.add("Removed visit: " + visit.getKey());
            		} catch (Exception e) {
            			EventLog.addError("Failed to delete old visit.", e);
            			// Same as above: a single failed delete makes the whole call return null.
            			return null;
            		}
                }
            }
        } catch (Exception e) {
            EventLog.addError("Failed to load light visits.", e);
            
        	// Remove all visits if unable to load
            deleteAllVisits();
        }
        
        EventLog.add("Loaded visits: " + visits.size());
        return visits;
    }

    
    /**
     * Removes every stored Visit; errors are only logged.
     */
    public void deleteAllVisits() {
    	try {	
    		EventLog.add("Removing all visits...");
    		PersistableManager.getInstance().deleteAll(visitClass == null ? (visitClass = classForName("se.jalrizo.mobile.dm80.data.Visit")) : visitClass);
    	} catch (Exception e) {
    		EventLog.addError("Failed to remove all visits.", e);
    	}
    }

    /** Loads a class by name. */
    static Class classForName(String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception in an Error so that the inline ternaries need no throws
            // clause. Being an Error, it is not caught by the callers' catch (Exception) blocks.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Matches finished visits, or visits with an exception, whose start time is strictly before
     * the limit. A visit starting exactly at the limit is not matched.
     */
    class OldVisitFilter implements Filter {

        Date dateTimeLimit;

        OldVisitFilter(Date dateTimeLimit){
            this.dateTimeLimit = dateTimeLimit;
        }

        public boolean matches(Persistable persistable) {
            Visit v = (Visit) persistable;
            return (v.isFinished() || v.hasException()) && v.getStartTime().getTime() < dateTimeLimit.getTime();
        }

    }
    
    /**
     * Keeps only visits whose operator equals the given string exactly, which is case-sensitive.
     */
    class OperatorFilter implements Filter {

        String operator;

        OperatorFilter(String operator){
            this.operator = operator;
        }

        public boolean matches(Persistable persistable) {
            Visit v = (Visit) persistable;

            // A null operator throws here, which ends up in the catch of getLightVisits.
            return operator.equals(v.getOperator());
        }

    }
    
    class VisitTimeComparator implements Comparator {   
    	
    	/**
    	 * Compares end times when both visits have one, otherwise start times when both have one,
    	 * giving -1, 0 or 1. For example, an end time of 10:00 against 11:00 gives -1. A pair
    	 * where neither kind of time is set on both visits, or where either object is not a Visit,
    	 * returns -1 whatever the order.
    	 */
    	public int compare(Persistable p1, Persistable p2) {
    		if(!(p1 instanceof Visit) || !(p2 instanceof Visit)){
                return -1;
            }

            long time1 = 0, time2 = 0;
            Visit object1 = ((Visit) p1);
            Visit object2 = ((Visit) p2);

            if (object1.getEndTime() != null && object2.getEndTime() != null) {
                time1 = object1.getEndTime().getTime();
                time2 = object2.getEndTime().getTime();
            } else if(object1.getStartTime() != null && object2.getStartTime() != null) {
                time1 = object1.getStartTime().getTime();
                time2 = object2.getStartTime().getTime();
            }else {
                return -1;
            }

            if (time1 < time2)
                return -1;
            if (time1 > time2)
                return 1;

            return 0;
    	} 
    }
}
