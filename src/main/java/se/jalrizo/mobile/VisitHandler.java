package se.jalrizo.mobile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.data.RequiredVisitData;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.data.VisitTaskMessage;
import se.jalrizo.mobile.dm80.ListRequest;
import se.jalrizo.mobile.dm80.MultiListRequest;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.dm80.data.PersonnelActivity;
import se.jalrizo.mobile.dm80.data.Service;
import se.jalrizo.mobile.dm80.data.TesListItem;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockFirmwareStorageUpdater;
import se.jalrizo.mobile.storage.PersonInfoStorage;
import se.jalrizo.mobile.storage.VisitStorage;
import se.jalrizo.mobile.ui.PopupWithButtons;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.lockadmin.AdminPersonInfoListPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

/**
 * Convenience class for redirecting incoming requests and data to
 * their respective handling facilities.
 * @see PersonnelActivity
 */
public class VisitHandler {
	/**
	 * Team id from the most recent requestRequiredData call, or offline the one stored with the
	 * user in the required data; reused for later PersonInfo updates.
	 */
	private String lastTeamId;
	/** Timer for the started visit reminder */
	private Timer timer = new Timer();
	/**
	 * Pending reminder task; null means none is scheduled, so scheduleStartedVisitReminder keeps
	 * at most one queued at a time.
	 */
	private TimerTask startedVisitsCheckTimerTask;

	private RequiredVisitData requiredData = new RequiredVisitData();
	private Vector storedVisits;
	
	/**
	 * Maps an rfid to the last reported tag battery status; each entry is taken out once, when a
	 * visit with that rfid is reported.
	 */
	private Hashtable btTagBatteryStatus = new Hashtable();
	
	public static VisitHandler get() {
		return Session.get().getVisitHandler();
	}

	/**
	 * piUpdater is built here instead of at its declaration because its callback needs this
	 * instance; lockFirmwareStorageUpdater is set by its field initializer before this body runs.
	 */
	public VisitHandler() {
		piUpdater = new PersonInfoStorageUpdater(TmMIDlet.get().getStorageFacade().getPersonInfoStorage()) {
			public void onSuccessfulUpdate(PersonInfoStorage persistentPersonInfoStorage) {
				copyLocksToVisits(persistentPersonInfoStorage);
				lockFirmwareStorageUpdater.update();
			}
		};
	}

	/**
	 * Only visits whose PersonInfo has no locks get them from local storage, so locks already
	 * present on a visit are never overwritten.
	 */
	private void copyLocksToVisits(PersonInfoStorage persistentPersonInfoStorage) {
		EventLog.add("Copying locks to vists...");
		int copyCount = 0;
		// For every visit, find it's correct PersonInfo
		for (Enumeration e = getPlannedVisits().elements(); e.hasMoreElements();) {
			PersonnelActivity schedule = (PersonnelActivity) e.nextElement();
			if (schedule instanceof Visit) {
				Visit visit = (Visit) schedule;
				PersonInfo pInfo = visit.pInfo;
				// A null or empty lock array both count as "no locks"; a visit without a person has
				// none to copy.
				if (pInfo != null && (pInfo.lockInfo() == null || pInfo.lockInfo().length == 0)) {
					PersonInfo localPInfo = persistentPersonInfoStorage.findPerson(pInfo);
					if (localPInfo != null && localPInfo.lockInfo() != null && localPInfo.lockInfo().length > 0) {
						localPInfo.copyLocksTo(visit.pInfo);
						copyCount++;
					}
				}
			}
		}
		EventLog.add("Copied lock count: " + copyCount);
	}

	public Vector getServiceList() {
		return ensureVector(requiredData.serviceList);
	}

	public Vector getVisitExceptionCancel() {
		return ensureVector(requiredData.visitExceptionCancel);
	}

	public Vector getVisitExceptionMissed() {
		return ensureVector(requiredData.visitExceptionMissed);
	}

	public Vector getPlannedVisits() {
		return ensureVector(requiredData.plannedVisits);
	}

	public void loadRequiredData() {
		EventLog.add("Loading stored RequiredData...");
		try {
			PersistableManager manager = PersistableManager.getInstance();
			// The class is looked up once by name and cached in requiredVisitDataClass; only the
			// record whose user equals the session user is matched.
			ObjectSet result = manager.find(
					requiredVisitDataClass == null ? requiredVisitDataClass = VisitHandler.loadClass("se.jalrizo.mobile.data.RequiredVisitData") : requiredVisitDataClass,
					new RequiredDataOperatorFilter(Session.get().getUser()), null);
			// Zero or several matches are both treated as missing, and a fresh empty record is
			// created for the current user.
			if (result.size() == 1) {
				requiredData = (RequiredVisitData) result.get(0);
				lastTeamId = requiredData.user.teamId;

				// Remove all planned visits that have started over 1 day back
				Date limitVisitDate = CalendarUtil.addDays(CalendarUtil.getTime(), -1);
				Date limitActivityDate = CalendarUtil.getTime();
				Vector removablePlannedVisits = new Vector();
				Vector plannedVisits = getPlannedVisits();
				for (Enumeration e = plannedVisits.elements(); e.hasMoreElements();) {
					Object next = e.nextElement();
					if (next instanceof Visit) {
						Visit visit = (Visit) next;
						if (visit.getStartTime().getTime() < limitVisitDate.getTime()) removablePlannedVisits.addElement(visit);
					}
					else if (next instanceof PersonnelActivity) {
						PersonnelActivity activity = (PersonnelActivity) next;
						if (activity.getExpectedEndTime() < limitActivityDate.getTime()) removablePlannedVisits.addElement(activity);
					}
				}
				// Removal happens in a second pass so the Vector is not changed while it is being
				// enumerated. Each removed item is also deleted from persistent storage.
				for (Enumeration e = removablePlannedVisits.elements(); e.hasMoreElements();) {
					Object removable = e.nextElement();
					plannedVisits.removeElement(removable);
					FloggyUtil.deletePersistable(removable);
				}
				EventLog.add("Finished loading stored RequiredData.");
			}
			else {
				EventLog.add("Didn't find matching RequiredData.");
				requiredData = new RequiredVisitData();
				requiredData.user = Session.get().getUser();
			}
		}
		catch (Exception e) {
			EventLog.addError("Failed to load required data.", e);
			try {
				// Clear all stored required data
				PersistableManager manager = PersistableManager.getInstance();
				manager.deleteAll(requiredVisitDataClass == null ? requiredVisitDataClass = VisitHandler.loadClass("se.jalrizo.mobile.data.RequiredVisitData") : requiredVisitDataClass);
				EventLog.addError("Deleted all stored required data.", e);
			}
			catch (FloggyException ex) {
				EventLog.addError("Failed to delete all stored required data.", e);
			}
		}
	}

	static Class requiredVisitDataClass;

	/**
	 * Does nothing unless something has been marked as changed. The flag is cleared only after a
	 * successful save.
	 */
	public void storeRequiredData() {
		if (!requiredData.hasUnsavedChanges) return;
		try {
			// Clear previous saved data
			EventLog.add("Deleting all previous RequiredData...");
			PersistableManager manager = PersistableManager.getInstance();
			// All old records are deleted before the save, so at most one record is stored. A
			// failure between the delete and the save leaves nothing stored.
			manager.deleteAll(requiredVisitDataClass == null ? requiredVisitDataClass = VisitHandler.loadClass("se.jalrizo.mobile.data.RequiredVisitData") : requiredVisitDataClass);
			// Save data
			EventLog.add("Storing RequiredData...");
			PersistableManager.getInstance().save(requiredData);
			requiredData.hasUnsavedChanges = false;
			EventLog.add("Finished storing RequiredData...");
		}
		catch (Exception e) {
			EventLog.addError("Failed to save required data.", e);
		}
	}

	/**
	 * Null until loadStoredVisits has run.
	 */
	public Vector getStoredVisits() {
		return storedVisits;
	}

	/**
	 * Merges this user's stored visits into the planned list. A finished visit removes its planned
	 * copy. An unfinished visit is fully loaded and either replaces its planned copy, found
	 * through equals, or is put at the front. Unfinished visits are then dropped from
	 * storedVisits, so each one lives in only one list.
	 */
	public void loadStoredVisits() {
		try {
			EventLog.add("Loading stored visits...");
			storedVisits = VisitStorage.get().getLightVisits(Session.get().getUserName());
			EventLog.add("Finished loading stored visits.");
			
			// Merge stored visits into the planned visits
			Vector removableFinishedVisits = new Vector(); 
			Vector plannedVisits = getPlannedVisits();
			for (int i=0; i<storedVisits.size(); i++) {
				Visit storedVisit = (Visit) storedVisits.elementAt(i);
				
				// Skip visits for which there is no start time,
				// conceptually this should not happen
				if (!storedVisit.isStarted()) {
					continue;
				}

				int plIdx = plannedVisits.indexOf(storedVisit);
				if (storedVisit.isFinished()) {
					if (plIdx != -1) {
						// Since we have finished this visit then we don't want
						// it to be part of the available planned visits
						plannedVisits.removeElementAt(plIdx);
						EventLog.add("Removed scheduled but finished visit:" + storedVisit.getKey());
					}
				}
				else {
					// Load the visit fully 
					try {
						storedVisit.loadFully();
					}
					catch (FloggyException e) {
						EventLog.addError("Failed loading visit fully.", e);
					}
					if (plIdx != -1) {
						// If the visit exists in the list of visits that
						// are available schedule wise then replace it
						// with the stored visit, which has a started time
						plannedVisits.setElementAt(storedVisit, plIdx);
						EventLog.add("Merged visit:" + storedVisit.getKey());
					} 
					else {
						// If the visit does not exist in the available list
						// of planned visits then one has to be able to continue
						// through the stored visit, so just add it to the available
						// visits
						plannedVisits.insertElementAt(storedVisit, 0);
						EventLog.add("Added unfinished visit:" + storedVisit.getKey());
					}
					
					// Don't keep unfinished visits in two locations
					removableFinishedVisits.addElement(storedVisit);
				}
			}
			for (int i=0; i<removableFinishedVisits.size(); i++) {
				storedVisits.removeElement(removableFinishedVisits.elementAt(i));
			}
			
			// Visits might have been started. So well start the monitoring timer.
			scheduleStartedVisitReminder();
		}
		catch (Exception e) {
			EventLog.addError("loadStoredVisits():" + e.getMessage(), e);
			// Clear (possibly) corrupted visit storage.
			VisitStorage.get().deleteAllVisits();
			storedVisits = new Vector();
		}
	}

	/**
	 * Make sure we don't handle nulls everywhere.
	 * @return the given object as a vector, if it indeed was a vector, otherwise a new empty vector.
	 */
	private Vector ensureVector(Object maybeVector) {
		// Null or any non-Vector value gives a new empty Vector, which is not stored anywhere, so
		// adding to it has no lasting effect.
		return maybeVector instanceof Vector ? (Vector) maybeVector : new Vector();
	}

	public String getLastTeamId() {
		return lastTeamId;
	}

	/**
	 * In lock admin mode only PersonInfo is requested. Otherwise a multi-list request is sent, and
	 * its response replaces requiredData, merges stored visits and picks the next page.
	 */
	public void requestRequiredData(String teamId) {
		this.lastTeamId = teamId;
		Session.get().getUser().teamId = teamId;
		
		EventLog.add("Requesting required data.");
		requiredData.user = Session.get().getUser();
		if (Session.get().getSettings().isLockAdminMode()) {
			piUpdater.requestPersonInfo(lastTeamId);
			
			Worker.instance.pushTask(new TmWorkerTask() {
				public boolean runProtected() {
					AdminPersonInfoListPage.get().showLoading();
					
					return true;
				}
			});
		}
		else {
			TitleBar.enableLoadingMode(true);
			
			// If the user is in alarm only mode we don't need to check for the normal
			// required data. 
			final boolean isPureAlarmMode = Session.get().getSettings().isAlarmMode() && !Session.get().getSettings().isActionMode();
			
			// Request required data. Contains:
			// 1. Service list
			// 2. Visit exceptions list "CANCEL"
			// 3. Visit exceptions list "MISSED"
			// 4. Planned visits
			
			// Define the request and pass in a data handling type (inner class)
			// which will make sure that all the data requested is actually returned.
			final int expectedDataObjectCount;
			ListRequest[] requests;
			// Pure alarm mode sends only the service list request. The response count check below
			// is skipped when just one response is expected.
			if (isPureAlarmMode) {
				expectedDataObjectCount = 1;
				requests = new ListRequest[] { 
						// Request 1:
						new ListRequest("TESList", "Category", "SERVICELIST")
				};
			}
			else {
				expectedDataObjectCount = 4;
				requests = new ListRequest[] { 
						// Request 1:
						new ListRequest("TESList", "Category", "SERVICELIST"),
						// Request 2:
						new ListRequest("TESList", "Category", "VISITEXCEPT_CANCEL"),
						// Request 3:
						new ListRequest("TESList", "Category", "VISITEXCEPT_MISSED"),
						// Request 4:
						new ListRequest("PersonnelSchedule", "PersonnelID", Session.get().getUser().personnelId),
				};
			}
			Dm80Handler.get().send(new MultiListRequest(requests) {
				public void onResponse(Object o) {
					Vector responses = ensureVector(o);

					// Either response is null and it will be taken care of.
					// Or it is a list and it has to have the same number of entries
					// as there were requests for. If not there has to be something
					// strange with the server, or the system.
					// The second argument is just a sanity check since we definitely
					// should require at least a business logic if we have more than
					// one value in the expected response.
					if (o == null || expectedDataObjectCount > 1 && responses.size() != expectedDataObjectCount) {
						System.out.println(responses.size());
						Session.get().logoutUser();
						TmAlerts.alertResponse(Texts.ALERT_ERROR_FAILED_TO_GET_DATA);
						return;
					}
					requiredData.user = Session.get().getUser();
					
					if (isPureAlarmMode) {
						// Sevice list item:
						Vector tesItems = ensureVector(responses);
						requiredData.serviceList = new Vector(tesItems.size());
						convertTesListItemsIntoServiceItems(tesItems, requiredData.serviceList);
						
						// Leave the rest empty since we don't care about them in an alarm
						// only application
						requiredData.visitExceptionCancel = ensureVector(null);
						requiredData.visitExceptionMissed = ensureVector(null);
						requiredData.plannedVisits = ensureVector(null);
					}
					else {
						// Sevice list item:
						Vector tesItems = ensureVector(responses.elementAt(0));
						requiredData.serviceList = new Vector(tesItems.size());
						convertTesListItemsIntoServiceItems(tesItems, requiredData.serviceList);
						
						// Visit exception CANCEL list:
						requiredData.visitExceptionCancel = ensureVector(responses.elementAt(1));
						// Visit exception MISSED list:
						requiredData.visitExceptionMissed = ensureVector(responses.elementAt(2));
						// Planned visits list:
						requiredData.plannedVisits = ensureVector(responses.elementAt(3));
					}
					
					// Marked dirty so that storeRequiredData saves it for a later offline login.
					requiredData.hasUnsavedChanges = true;
					storeRequiredData();
					EventLog.add("Received required data.");
					
					// Merge stored visits into the planned visits
					loadStoredVisits();

					// Request a PersonInfo update
					piUpdater.schedulePersonInfoUpdate(lastTeamId);
					
					// Select and show the next appropriate screen
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							// Now get out of 'loading'-mode
							TitleBar.enableLoadingMode(false);
							
							// Show either alarm list view or planned visits view 
							if (Session.get().getSettings().isAlarmMode()
									&& (AlarmHandler.get().getMonitoredAlarms().size() > 0 || VisitHandler.get().getPlannedVisits().size() == 0)) {
								MonitoredAlarmsPage.get().show();
							}
							else {
								PlannedVisitsPage.get().show();
							}
							
							return true;
						}
					});
				}
		
				public void onFailureOrTimeout() {
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							Session.get().logoutUser();
							TitleBar.enableLoadingMode(false);
							
							TmAlerts.alert(Texts.ALERT_ERROR_FAILED_TO_GET_DATA);
							
							return true;
						}
					});
				}
		
				public String toString() {
					return "RequiredDataMultiListRequest";
				}
			});
			
			// Do we have any monitored alarm in a possible storage?
			if (Session.get().getSettings().isAlarmMode()) {
				
				// A list of alarm reasons is needed when we're handling alarms
				AlarmHandler.get().requestReasonList();
				
				// If we're in alarm mode then load the monitored/historic alarms
				AlarmHandler.get().loadStoredAlarms();
			}
		}
	}

	/**
	 * Copies id and text of each TesListItem into a new Service appended to serviceList. Every
	 * element must be a TesListItem, or a ClassCastException is thrown.
	 */
	protected void convertTesListItemsIntoServiceItems(Vector tesItems, Vector serviceList) {
		for (int i=0; i<tesItems.size(); i++) {
			Service service = new Service(); 
			TesListItem tesItem = (TesListItem) tesItems.elementAt(i);
			service.id = tesItem.itemId;
			service.name = tesItem.itemText;
			serviceList.addElement(service);
		}
	}

	/**
	 * Stores the visit locally, then sends a VisitTaskMessage. A visit without pInfo is sent without
	 * battery status and ssn.
	 */
	public void reportVisit(Visit visit, int status) {
		if (visit == null) return;
		EventLog.add(new StringBuffer("Reporting visit: ").append(visit.getKey()).append(" TimeSpent: ").append(visit.timeSpentOnVisit).toString());
		
		visit.operator = Session.get().getUserName();
		// Store the visit locally
		VisitStorage.get().storeVisit(visit);
		
		// Create the task 
		VisitTaskMessage visitUpdate = new VisitTaskMessage();
		
		// We need to also store information about how the visit was
		// identified.
		// If the bluetooth tag is used then we want to get battery status
		// from the tag.
		// If lock is used we also want to store what battery status
		// the lock(s) had
		visitUpdate.presenceVerificationMethod = visit.presenceVerificationMethod;
		if (visit.pInfo != null) {
			if ("STT-BT-TAG".equals(visit.presenceVerificationMethod)) {
				// The battery status of the bluetooth tag is kept so it
				// can later be attached in here.
				visitUpdate.btTagBatteryStatus = VisitHandler.get().popBtTagBatteryStatus(visit.pInfo.rfid);
			}
			else if ("STT-LOCK".equals(visit.presenceVerificationMethod)) {
				Lock[] locks = visit.pInfo.lockInfo();
				for (int i=0; i<locks.length; i++) {
					Lock lock = locks[i];
					visitUpdate.addLockBatteryStatus(lock.tbdn().lockAddress(), new Integer(lock.lastBatteryStatus()));
				}
			}
		}
		
		visitUpdate.ssn = (visit.pInfo != null) ? visit.pInfo.ssn : null;
		visitUpdate.personnelId = Session.get().getPersonnelId();
		visitUpdate.operator = Session.get().getUserName();
		visitUpdate.status = status;
		visitUpdate.visitStartTime = visit.startTime;
		visitUpdate.visitId = visit.id;  // Planned visit ID
		visitUpdate.exceptionGuid = visit.exceptionGuid; // Unplanned visit ID
		
		// When the visit is finished here is the place where we
		// need to pack the performed services
		if (status == 2) {
			visitUpdate.performedServices = new Vector();
			for (Enumeration e=visit.performedServices.elements(); e.hasMoreElements();) {
				Service service = (Service) e.nextElement();

				// Just store the ID, we don't need the description to be stored remotely
				visitUpdate.performedServices.addElement(service.id);
			}			
		}
		
		TaskHandler.get().sendTask(visitUpdate);
	}

	public void putBtTagBatteryStatus(String rid, String batteryStatus) {
		btTagBatteryStatus.put(rid, batteryStatus);
	}

	/**
	 * Returns null for a null rid or one with no stored status.
	 */
	public String popBtTagBatteryStatus(String rid) {
		if (rid == null) return null;

		return (String) btTagBatteryStatus.remove(rid);
	}

	/**
	 * Moves a planned visit into storedVisits at the front. loadStoredVisits must have run first,
	 * or getStoredVisits is null.
	 */
	public void storeFinishedVisit(Visit visit) {
		EventLog.add("Saving finished visit to flash.");
		
		visit.operator = Session.get().getUserName();
		if (visit.isPlanned()) {
			getPlannedVisits().removeElement(visit);
		}
		VisitStorage.get().storeVisit(visit);
		getStoredVisits().insertElementAt(visit, 0);
	}

	/**
	 * Returns every planned Visit whose pInfo equals the given one, loading unfinished visits
	 * fully first. Finished visits that are not loaded and visits that fail to load are skipped.
	 */
	public Vector findPlannedVisitsByPersonInfo(PersonInfo pInfo) {
		EventLog.add("Searching for planned visits by PersonInfo.");
		Vector matches = new Vector();
		if (pInfo == null) {
			EventLog.add("Aborting search, bad PersonInfo.");
			return matches;
		}
		
		for (Enumeration e=getPlannedVisits().elements(); e.hasMoreElements();) {
			Object next = e.nextElement();
			if (next instanceof Visit) {
				Visit visit = (Visit) next;

				if (!visit.isFullyLoaded()) {
					
					// A finished visit that is not loaded fully is not
					// of interest here.
					if (visit.isFinished()) {
						continue;
					}

					// Otherwise we at least thought it was unfinished/uncompleted
					try {
						visit.loadFully();
						
						// In case suspending, this may have been changed
						next = visit;
					}
					catch (FloggyException ex) {
						EventLog.addError("Failed loading unfinished visit.", ex);
						// In case we have a broken visit
						continue;
					}
				}
				
				if (pInfo.equals(visit.pInfo)) {
					EventLog.add("Found matching visit.");
					matches.addElement(next);
				}
			}
		}
		return matches;
	}

	/**
	 * Same scan as findPlannedVisitsByPersonInfo, but returns the first visit whose key matches,
	 * or null.
	 */
	public Visit findPlannedVisitByKey(String key) {
		EventLog.add("Searching for planned visit by Key.");
		if (key == null) {
			EventLog.add("Aborting search, bad key.");
			return null;
		}

		for (Enumeration e=getPlannedVisits().elements(); e.hasMoreElements();) {
			Object next = e.nextElement();
			if (next instanceof Visit) {
				Visit visit = (Visit) next;

				if (!visit.isFullyLoaded()) {
					
					// A finished visit that is not loaded fully is not
					// of interest here.
					if (visit.isFinished()) {
						continue;
					}

					// Otherwise we at least thought it was unfinished/uncompleted
					try {
						visit.loadFully();
						
						// In case suspending, this may have been changed
						next = visit;
					}
					catch (FloggyException ex) {
						EventLog.addError("Failed loading unfinished visit.", ex);
						// In case we have a broken visit
						continue;
					}
				}
				
				if (key.equals(visit.getKey())) {
					EventLog.add("Found matching visit.");
					// Return immediately
					return (Visit)next;
				}
			}
		}
		return null;
	}

	public synchronized void scheduleStartedVisitReminder() {
		if (startedVisitsCheckTimerTask != null) return;
		
		startedVisitsCheckTimerTask = new StartedVisitCheckTask(this);
		// Delay is half of monitorReminderTimeout, which is taken as seconds. For example, 60
		// gives 30000 ms.
		timer.schedule(startedVisitsCheckTimerTask, (1000 * Session.get().getSettings().monitorReminderTimeout) / 2); 
	}

	/**
	 * Runs on the timer thread. It clears the pending task and then reschedules only while a
	 * started, unfinished visit exists, so the reminders stop once none is left. When the user is
	 * logged out it returns before clearing, so the stale task blocks any new schedule.
	 */
	public synchronized void checkStartedVisits() {
		if (!Session.get().isLoggedIn()) return;
		
		EventLog.add("Checking started visits.");
		this.startedVisitsCheckTimerTask = null;
		Visit firstStartedVisit = getFirstStartedVisit();
		if (firstStartedVisit != null) {
			// Don't interrupt alarm handling
			if (!AlarmHandler.get().shouldMonitoredAlarmReminderBeShown() && !AlarmHandler.get().isHandlingIncomingAlarm()
					// Since we're in an asynch mode (Timer), make sure 
					// the visit is still started
				 	&& firstStartedVisit.isStarted() && (!VisitPage.get().isShown() || !VisitPage.get().getVisit().equals(firstStartedVisit))) {
				EventLog.add("Found started visit.");
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						// Make sure the app is in the foreground
						TmMIDlet.get().showApplication();
						
						// Remind the user about the visit that they've started
						showStartedVisitReminderAlert(getFirstStartedVisit());
						
						return true;
					}
				});
			}
			scheduleStartedVisitReminder();
		}
	}
	
	
	/**
	 * The visit parameter is unused; the Show button fires TmCmd.ShowStartedVisit.
	 */
	private void showStartedVisitReminderAlert(final Visit visit) {
		EventLog.add("Showing stareted visit reminder.");
		Widget popup = new PopupWithButtons();
		TextArea ta = new TextArea();
		ta.setText(Texts.ALERT_STARTED_VISIT_REMINDER);
		popup.add(ta);
		popup.add(UiUtil.createButton(Texts.CMD_SHOW_VISIT, TmCmd.ShowStartedVisit));
		popup.add(UiUtil.createButton(Texts.CMD_BACK, null));
		TmAlerts.alertBlocking(popup);
	}

	public Visit getFirstStartedVisit() {
		// Return the first started (not finished) visit
		for (Enumeration e=getPlannedVisits().elements(); e.hasMoreElements();) {
			Object next = e.nextElement();
			if (next instanceof Visit) {
				Visit visit = (Visit) next;
				if (visit.isStarted() && !visit.isFinished()) return visit;
			}
		}
		
		return null;
	}

	/**
	 * Cancels the pending task but leaves the field set, so scheduleStartedVisitReminder will not
	 * schedule again afterwards.
	 */
	public void cancelTimerTasks() {
		piUpdater.cancelPersonInfoUpdateTask();
		
		if (startedVisitsCheckTimerTask != null) {
			startedVisitsCheckTimerTask.cancel();
		}
	}

	protected PersonInfoStorageUpdater piUpdater;

	private class RequiredDataOperatorFilter implements Filter {
		User user;
		public RequiredDataOperatorFilter(User user) {this.user = user;}
		public boolean matches(Persistable persistable) {
			RequiredVisitData rd = (RequiredVisitData) persistable;
			return user.equals(rd.user);
		}
	}
	
	protected LockFirmwareStorageUpdater lockFirmwareStorageUpdater = new LockFirmwareStorageUpdater();
	/**
	 * Schedules a PersonInfo update for the last requested team.
	 */
	public void schedulePersonInfoUpdate() {
		piUpdater.schedulePersonInfoUpdate(lastTeamId);
	}


	/**
	 * Turns a checked ClassNotFoundException into an unchecked error.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
