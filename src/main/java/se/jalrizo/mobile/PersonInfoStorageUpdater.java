/*
 * Fetches person info for a team by sending a PersonInfoRequest on the primary DM80 connection,
 * with the title-bar loading indicator on while the request is pending. The response and failure
 * callbacks queue work on the Worker, which reloads whichever of the alarms or visits pages is
 * shown and turns the indicator off. A fetch can also be scheduled to run once after 5 s, with an
 * alert shown first. onSuccessfulUpdate is an empty hook that runs before the reload is queued.
 */
package se.jalrizo.mobile;

import java.util.Timer;
import java.util.TimerTask;

import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.dm80.PersonInfoRequest;
import se.jalrizo.mobile.storage.PersonInfoStorage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.util.CalendarUtil;

public class PersonInfoStorageUpdater {

	/**
	 * One Timer per updater, shared by all scheduled fetches.
	 */
	private Timer timer;

	/**
	 * Holds only the most recently scheduled task, so cancelling reaches only that one.
	 */
	private TimerTask personInfoUpdateTask;

	private PersonInfoStorage piStorage;

	
	public PersonInfoStorageUpdater(PersonInfoStorage piStorage) {
		timer = new Timer();
		this.piStorage = piStorage;
		
	}

	public void requestPersonInfo(String teamId) {
		// Both callbacks turn the loading mode off again through Worker tasks.
		TitleBar.enableLoadingMode(true);
		PersonInfoRequest req = new PersonInfoRequest(teamId, CalendarUtil.getTime(), piStorage) {

			public void onResponse() {
				EventLog.add("Received and parsed person info.");
				// The hook runs on the callback's own thread, before any page work is queued.
				PersonInfoStorageUpdater.this.onSuccessfulUpdate(PersonInfoStorageUpdater.this.piStorage);
				Worker.instance.pushTask(new TmWorkerTask() {

					public boolean runProtected() {
						// Only the visible page is reloaded, and the alarms page is checked first.
						if (MonitoredAlarmsPage.get().isShown()) {
							MonitoredAlarmsPage.get().showReloaded();
						} else if (PlannedVisitsPage.get().isShown()) {
							PlannedVisitsPage.get().showReloaded();
						}
						EventLog.add("Finished loading person info.");
						TitleBar.enableLoadingMode(false);

						return true;
					}
				});
			}

			public void onFailureOrTimeout() {
				Worker.instance.pushTask(new TmWorkerTask() {

					public boolean runProtected() {
						TitleBar.enableLoadingMode(false);
						EventLog.add("Failed to get person info.");
						return true;
					}
				});
			}

			public String toString() {
				return "PersonInfoListRequest";
			}
		};

		// Goes to the primary client's queue.
		Dm80Handler.get().send(req);
	}
	
	

	public void schedulePersonInfoUpdate(final String teamId) {
		personInfoUpdateTask = new TimerTask() {

			public final void run() {
				Worker.instance.pushTask(new TmWorkerTask() {

					public boolean runProtected() {
						TmAlerts.alert(Texts.ALERT_UPDATING_PERSON_INFO, 120000);
						return true;
					}
				});
				// Runs on the timer thread; the team id comes from VisitHandler's last team, not
				// from the scheduling call.
				requestPersonInfo(VisitHandler.get().getLastTeamId());
			}
		};
		try {
			// Runs once after 5000 ms; if the timer refuses the task with IllegalStateException,
			// scheduling fails silently.
			timer.schedule(personInfoUpdateTask, 5000);
		} catch (IllegalStateException e) {
			// ignored
		}
	}
	
	
	/**
	 * Empty hook called with the storage after a successful response; subclasses may override it.
	 */
	public void onSuccessfulUpdate(PersonInfoStorage piStorage) {
		
	}
	
	
	public synchronized void cancelPersonInfoUpdateTask() {
		// Cancelling prevents a pending run but does not stop one already in progress.
		if (personInfoUpdateTask != null) {
			personInfoUpdateTask.cancel();
			personInfoUpdateTask = null;
		}
	}



}
