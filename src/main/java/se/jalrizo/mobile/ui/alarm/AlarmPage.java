/*
 * Shows one alarm and acts on the commands given for it. The layout depends on the alarm's status.
 * Monitored and completed alarms get a tabbed recent-alarm view, and every other status gets a
 * single scrolling incoming-alarm view. onMessage turns commands into AlarmHandler reports, page
 * changes, door lock calls and edits to the alarm's performed services. Any command it does not
 * handle goes to the superclass. The recent-alarm view keeps the tab folder and services tab in
 * fields that setUiAsVisitStarted needs later, and disposeScreen clears them. loadAndShowAlarm
 * loads an alarm in full on the worker before it sets and shows it.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TabFolder;
import org.kalmeo.kuix.widget.TabItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.dm80.data.Service;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.lock.PhoniroHandler;
import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.LockCommandCallbackWithErrorHandling;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

public class AlarmPage extends AbstractAlarmPage {

	/**
	 * Created on every recent-alarm build, but added to the screen only for DM80 alarms or when a
	 * service list exists.
	 */
	TabFolder tabFolder;
	/**
	 * Set only for a non-DM80 alarm that has a service list and is not completed. While it is
	 * non-null, StartVisit is offered and setUiAsVisitStarted can switch to it.
	 */
	TabItem servicesTab;
	boolean showPhoneNumbersAsLinks() {
		return true;
	}
	
	/**
	 * The superclass populates first, then this page adds its own widgets. A status of "Monitored"
	 * or "Completed" gets the tabbed layout, and any other status, "Unhandled" included, gets the
	 * incoming layout.
	 */
	public void populateScreen(Screen screen) {
		super.populateScreen(screen);
		if ("Monitored".equals(alarmInfo.status) || "Completed".equals(alarmInfo.status)) {
			populateRecentAlarm();
		} else {
			populateIncomingAlarm();
		}
	}

	/**
	 * Stacks the message (only when present), health notes, planned visits, latest visits and
	 * latest alarms in one pane that fills the center of the border layout.
	 */
	private void populateIncomingAlarm() {

		ScrollPane pane = new ScrollPane();
		pane.parseAuthorStyle("layout-data: bld(center)");
				
		// Alarm message
		if (alarmInfo.message != null) {
			Widget w = new Container();
			w.parseAuthorStyle("layout: inlinelayout(false,left)");
			w.add(newLabelItem(Texts.LABEL_ALARM_MESSAGE));
			w.add(newValueItem(alarmInfo.message));
			pane.add(w);
		}


		// Important customer notes
		Widget w = new Container();
		w.parseAuthorStyle("layout: inlinelayout(false,left)");
		w.add(newLabelItem(Texts.LABEL_HEALTHINFO));
		w.add(newValueItem(alarmInfo.personInfo.importantNotes));
		pane.add(w);

		// Planned visits
		pane.add(newPlannedVisitsContainer(alarmInfo.plannedVisits));

		// Latest visits
		pane.add(newLatestVisitsContainer(alarmInfo.latestVisits));

		// Latest alarms
		pane.add(newLatestAlarmContainer(alarmInfo.latestAlarms));

		screen.add(pane);
		
		// An unhandled alarm can only be taken or rejected. Any other incoming status has already
		// been taken, so it is signed or sent back to monitoring.
		if (alarmInfo.status.equals("Unhandled")) {
			addLeftCommand(TmCmd.TakeAlarm);
			addRightCommand(TmCmd.RejectAlarm);
		} else {
			addLeftCommand(TmCmd.SignAlarm);
			addRightCommand(TmCmd.MonitorAlarm);
		}

	}
	
	private void populateRecentAlarm() {
		screen.setStyleClass("recentalarm");

		tabFolder = new TabFolder();
		tabFolder.parseAuthorStyle("layout-data: bld(center)");
		// Added before the DM80 check, so both recent layouts get the Bluetooth device commands.
		addBluetoothDeviceCommands(alarmInfo.personInfo);

		if (alarmInfo.isDm80Alarm()) {
			
			screen.add(tabFolder);
			TabItem overviewTab = new TabItem();
			TabItem detailsTab = new TabItem();
			TabItem visitsTab = new TabItem();
			tabFolder.addTabItem(overviewTab);
			tabFolder.addTabItem(detailsTab);
			tabFolder.addTabItem(visitsTab);

			overviewTab.setLabel(Texts.TAB_OVERVIEW);
			detailsTab.setLabel(Texts.TAB_DETAILS);
			visitsTab.setLabel(Texts.TAB_VISITS);

			//--- Overview tab page ---
			
			ScrollPane scrollPane = new ScrollPane();
			overviewTab.add(scrollPane);
			Container c = new Container();
			addLabelAndValueItemToWidget(c, Texts.LABEL_ANSWERED, CalendarUtil.getFormattedDateTime(alarmInfo.timeAnswered));
			if (alarmInfo.timeClosed != null) {
				addLabelAndValueItemToWidget(c, Texts.LABEL_CLOSED, CalendarUtil.getFormattedDateTime(alarmInfo.timeClosed));
			}
			scrollPane.add(c);

			// Latest alarms
			scrollPane.add(newLatestAlarmContainer(alarmInfo.latestAlarms));
			
			
			//--- Details tab page ---
			
			scrollPane = new ScrollPane();
			detailsTab.add(scrollPane);

			Widget w = new Container();
			w.parseAuthorStyle("layout: inlinelayout(false,left)");
			w.add(newLabelItem(Texts.LABEL_HEALTHINFO));
			w.add(newValueItem(alarmInfo.personInfo.importantNotes));
			scrollPane.add(w);

			c = new Container();
			addLabelAndValueItemToWidget(c, Texts.LABEL_DOORCODE, alarmInfo.personInfo.doorCode);
			addLabelAndValueItemToWidget(c, Texts.LABEL_KEYINFO, alarmInfo.personInfo.keyInfo);
			scrollPane.add(c);

			w = new Container();
			w.parseAuthorStyle("layout: inlinelayout(false,left)");
			w.add(newLabelItem(Texts.LABEL_ROUTEDESC));
			w.add(newValueItem(alarmInfo.personInfo.routeDescription));
			scrollPane.add(w);
			
			
			//--- Visits tab page ---
			
			if (alarmInfo.latestVisits != null || alarmInfo.plannedVisits != null) {
			
				scrollPane = new ScrollPane();
				visitsTab.add(scrollPane);
	
				scrollPane.add(newLatestVisitsContainer(alarmInfo.latestVisits));
				scrollPane.add(newPlannedVisitsContainer(alarmInfo.plannedVisits));
				
			}

			//--- Commands ---
			
			if ("Monitored".equals(alarmInfo.status)) {
				addLeftCommand(TmCmd.SignAlarm);
			}
			if (alarmInfo.personInfo.phoneNo != null && alarmInfo.personInfo.phoneNo.trim().length() > 0) {
				// Person has a phone number specified -> put Call command in right menu
				addRightCommand(TmCmd.Call);
			}
			if (hasLeftCommand()) {
				addRightCommand(TmCmd.Back);
			} else {
				addLeftCommand(TmCmd.Back);
			}

		} else {
		
			Widget currentVisitWidget;
			// A tab view is only used when there are services to show in a second tab.
			if (alarmInfo.serviceList != null) {
				screen.add(tabFolder);
				TabItem tab = new TabItem();
				tab.setLabel(Texts.TAB_INFO);
				tabFolder.addTabItem(tab);
				currentVisitWidget = tab;
			} else {
				currentVisitWidget = new Widget();
				currentVisitWidget.parseAuthorStyle("layout-data: bld(center); layout: inlinelayout(false,fill); align: fill-top");
				screen.add(currentVisitWidget);
			}
	
			ScrollPane scrollPane = new ScrollPane();
			currentVisitWidget.add(scrollPane);
			
			// Alarm message
			if (alarmInfo.message != null) {
				Widget w = new Container();
				w.parseAuthorStyle("layout: inlinelayout(false,left)");
				w.add(newLabelItem(Texts.LABEL_ALARM_MESSAGE));
				w.add(newValueItem(alarmInfo.message));
				scrollPane.add(w);
			}
	
			Widget w = new Container();
			w.parseAuthorStyle("layout: inlinelayout(false,left)");
			w.add(newLabelItem(Texts.LABEL_ROUTEDESC));
			w.add(newValueItem(alarmInfo.personInfo.routeDescription));
			scrollPane.add(w);
			
			Container c = new Container();
			addLabelAndValueItemToWidget(c, Texts.LABEL_DOORCODE, alarmInfo.personInfo.doorCode);
			addLabelAndValueItemToWidget(c, Texts.LABEL_KEYINFO, alarmInfo.personInfo.keyInfo);
			scrollPane.add(c);
	
			w = new Container();
			w.parseAuthorStyle("layout: inlinelayout(false,left)");
			w.add(newLabelItem(Texts.LABEL_HEALTHINFO));
			w.add(newValueItem(alarmInfo.personInfo.importantNotes));
			scrollPane.add(w);
			
			// A completed alarm gets a read-only tab with the names of its performed services, or
			// a "no performed visits" text when there are none. An open alarm gets checkboxes
			// under group id "all_svcs_rg", built from the full service list and the performed
			// services.
			if (alarmInfo.serviceList != null) {
				if ("Completed".equals(alarmInfo.status)) {
					TabItem performedVisits = new TabItem();
					performedVisits.setLabel(Texts.TAB_PERFORMED);
					tabFolder.addTabItem(performedVisits);
					
					ScrollPane scrollPane2 = new ScrollPane();
					performedVisits.add(scrollPane2);
					
					Widget servicesList = new Container(true);
					servicesList.add(newUnderlinedLabelItem(Texts.LABEL_PERFORMED_SERVICES));
					if (alarmInfo.performedServices.size() > 0) {
						for (int i = 0; i < alarmInfo.performedServices.size(); i++) {
							Service service = (Service) alarmInfo.performedServices.elementAt(i);
							servicesList.add(new Text().setText(service.name));
						}
					} else {
						servicesList.add(new Text().setText(Texts.VALUE_NO_PERFORMED_VISITS));
					}
					scrollPane2.add(servicesList);
				} else {
					servicesTab = new TabItem();
					servicesTab.setLabel(Texts.TAB_SERVICES);
					tabFolder.addTabItem(servicesTab);
					
					ScrollPane scrollPane2 = new ScrollPane();
					scrollPane2.setUseMarkers(false);
					servicesTab.add(scrollPane2);
					
					Widget servicesListWidget = new Container(true);
					servicesListWidget.add(VisitPage.getServicesCheckboxes(alarmInfo.serviceList, "all_svcs_rg", 
		                     alarmInfo.performedServices, null));
					scrollPane2.add(servicesListWidget);
				}
			}
			
			// Before the visit starts, StartVisit appears only when the services tab exists, with
			// Back on the right. After it starts and before it closes, only EndVisit is offered.
			// Once it is closed, Back takes whichever side is free.
			if (!alarmInfo.isVisitStarted()) {
				if (servicesTab != null) {
					addLeftCommand(TmCmd.StartVisit);
				}
				addRightCommand(TmCmd.Back);
			} else if (alarmInfo.timeClosed == null) {
				addLeftCommand(TmCmd.EndVisit);
			} else {
				if (hasLeftCommand()) {
					addRightCommand(TmCmd.Back);
				} else {
					addLeftCommand(TmCmd.Back);
				}
			}
			
		}


	}
	
	/**
	 * Needs tabFolder and servicesTab from the recent layout. The parameterless StartVisit that
	 * calls this is offered only when servicesTab is set. It replaces every command with EndVisit,
	 * plus HideApplication where the MIDlet supports minimizing.
	 */
	private void setUiAsVisitStarted() {
		tabFolder.setCurrentTabItem(servicesTab);
		removeAllCommands();
		addLeftCommand(TmCmd.EndVisit);
		if (TmMIDlet.get().isMinimizeSupported()) {
			addRightCommand(TmCmd.HideApplication);
		}
	}
	
	public boolean onMessage(Object message, Object[] parameters) {

		if (TmCmd.SignAlarm.equals(message)) {
			// The shared signing page receives this alarm before it is shown. Returning false
			// stops default handling.
			AlarmSigningPage.get().setAlarmInfo(alarmInfo);
			AlarmSigningPage.get().show();
			return false;
		}

		// A visit key with a presence method (the tag and lock popups) goes on to TmMIDlet, which
		// starts that visit.
		if (TmCmd.StartVisit.equals(message) && parameters.length == 0) {
			// The start time is stored first because EndVisit measures the visit length from
			// timeVisitStarted. The page then switches to the services tab and reports the started
			// status.
			alarmInfo.timeVisitStarted = CalendarUtil.getTime();
			setUiAsVisitStarted();
			AlarmHandler.get().reportVisit(alarmInfo, Visit.STATUS_STARTED);
			return false;
		}
		
		if (TmCmd.EndVisit.equals(message)) {
			boolean doEndVisit = true;
			// Only a parameterless EndVisit is checked. Whole seconds come from integer division,
			// so 29 999 ms counts as 29 s and asks for confirmation, while 30 000 ms counts as 30
			// s and ends at once. The confirmation is given an EndVisit action marked "Confirmed",
			// and any message with parameters skips this check.
			if (parameters.length == 0) {
				long visitTimeSeconds = (CalendarUtil.getTime().getTime() - 
						alarmInfo.timeVisitStarted.getTime()) / 1000;
				if (visitTimeSeconds < 30) {
					TmAlerts.alertConfirmation(Texts.ALERT_ENDVISIT_CONFIRMATION,
							TmCmd.getActionString(TmCmd.EndVisit, "Confirmed"), 
							null);
					doEndVisit = false;
				}
			}
			
			// Closing sets timeClosed, reports serviced and then finished, in that order, and then
			// shows the monitored alarms page in its loading state.
			if (doEndVisit) {
				alarmInfo.timeClosed = CalendarUtil.getTime();
				AlarmHandler.get().reportVisit(alarmInfo, Visit.STATUS_SERVICED);
				AlarmHandler.get().reportVisit(alarmInfo, Visit.STATUS_FINISHED);
				MonitoredAlarmsPage.get().showLoading();
			}
			
			return false;
		}

		if (TmCmd.SelectItem.equals(message)) {
			if (parameters != null && parameters.length > 0) {
				// The parameter is a service id. The lookup uses indexOf with a probe Service
				// holding only that id, so it depends on Service equality. An unknown id is
				// ignored. A match is copied into the probe, and that copy is what is appended to
				// performedServices.
				String serviceId = parameters[0].toString();
				Vector list = alarmInfo.serviceList;
				Service service = new Service();
				service.id = serviceId;
				int index = list.indexOf(service);
				if (index == -1) {
					return false;
				}
				service.copy((Service) list.elementAt(index));
				alarmInfo.performedServices.addElement(service);
			}
			return false;
		}
		
		if (TmCmd.UnselectItem.equals(message)) {
			if (parameters != null && parameters.length > 0) {
				String serviceId = parameters[0].toString();
				Service service = new Service();
				service.id = serviceId;
				// Looks up the performed entry the same way, by a probe carrying only the id. If
				// the id is not among the performed services, nothing changes.
				int index = alarmInfo.performedServices.indexOf(service);
				if (index == -1) {
					return false;
				}
				// The stored record is deleted as well as removed from memory, and a stored alarm is
				// saved again, so deselection persists.
				FloggyUtil.deletePersistable((Service) alarmInfo.performedServices.elementAt(index));
				alarmInfo.performedServices.removeElementAt(index);
				if (alarmInfo.__getId() > 0) {
					alarmInfo.store();
				}
			}
			return false;
		}

		if (TmCmd.UnlockDoor.equals(message)) {
			unlock(alarmInfo.personInfo);
			return false; // The command has been taken care of, do not execute default handling
		}
		
		if (TmCmd.LockDoor.equals(message)) {
			lock(alarmInfo.personInfo);
			return false; // The command has been taken care of, do not execute default handling
		}
		
		if (TmCmd.RejectAlarm.equals(message)) {
			// The handler rejects the alarm before the page leaves for the previous one.
			AlarmHandler.get().rejectCurrentAlarm();
			this.showPrevious();
			return false;
		}

		if (TmCmd.TakeAlarm.equals(message)) {
			// Only the handler is told. This page stays up.
			AlarmHandler.get().takeCurrentAlarm();
			return false;
		}

		if (TmCmd.MonitorAlarm.equals(message)) {
			// Leaves the alarm unchanged and returns to the previous page, where it stays
			// monitored.
			showPrevious();
			return false;
		}

		if (TmCmd.Call.equals(message)) {
			// A number passed with the command is used first, then the person's phone number. If
			// neither exists, an alert is shown.
			if (parameters != null && parameters.length > 0) {
				UiUtil.call(parameters[0].toString());
			} else if (alarmInfo.personInfo.phoneNo != null && alarmInfo.personInfo.phoneNo.length() > 0) {
				UiUtil.call(alarmInfo.personInfo.phoneNo);
			} else {
				TmAlerts.alert(Texts.ALERT_MISSING_PHONE_NUMBER);
			}
			return false;
		}

		// The outcome of a call to the central is passed to AlarmHandler, which finishes the alarm
		// or records the failure.
		if (TmCmd.CallFinishedCorrectly.equals(message)) {
			AlarmHandler.get().finishCurrentAlarm();
			return false;
		}
		
		if (TmCmd.CallFailed.equals(message)) {
			AlarmHandler.get().notifyCentralCallFailed();
			return false;
		}
		
		return super.onMessage(message, parameters);
	
	}

	private void lock(PersonInfo p) {
		// Shows the locking alert with a value of 10000 first. It then locks the person's first
		// lock entry when there is one, and otherwise goes through PhoniroHandler with the
		// person's key.
		TmAlerts.alert(Texts.ALERT_LOCKING, 10000);
		if (p != null && p.lockInfo().length > 0) {
			p.lockInfo()[0].lock(new LockCommandCallbackWithErrorHandling());
		} else {
			PhoniroHandler.get().lock(p.getKey());
		}
	}

	private void unlock(PersonInfo pi) {
		// Same path as lock, with the unlock alert and commands.
		TmAlerts.alert(Texts.ALERT_UNLOCKING, 10000);
		if (pi != null && pi.lockInfo().length > 0) {
			pi.lockInfo()[0].unlock(new LockCommandCallbackWithErrorHandling());
		} else {
			PhoniroHandler.get().unlock(pi.getKey());
		}
	}
	
	protected void disposeScreen() {
		// Clearing servicesTab keeps a stale tab from turning on StartVisit when the page is built
		// again for another alarm.
		tabFolder = null;
		servicesTab = null;
		super.disposeScreen();
	}
	
	public void onRemoved() {
		// show(true) on the current page removes and pushes it again: that keeps the alarm's timers.
		if (TmMIDlet.get().getCurrentPage() != this) {
			AlarmHandler.get().cancelTimerTasks();
		}
		super.onRemoved();
	}

	public void loadAndShowAlarm(final Alarm aiToLoad) {
		// The blocking alert is shown and the canvas revalidated before the task is queued, so the
		// loading message can appear while the worker runs.
		TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
		Kuix.getCanvas().revalidateAsSoonAsPossible();
		Worker.instance.pushTask(new TmWorkerTask() {
		
			public boolean runProtected() {
				// Holds for any non-null alarm. A null alarm only hides the alert.
				if (aiToLoad instanceof Alarm) {
					if (!aiToLoad.isFullyLoaded()) {
						try {
							aiToLoad.loadFully();
						} catch (FloggyException e) {
							AlarmInfoStorage.get().deleteAlarmInfo(aiToLoad);
							AlarmHandler.get().getMonitoredAlarms().removeElement(aiToLoad);
							TmAlerts.hideCurrentAlert();
							return true;
						}
					}
					// show(true) runs on the worker after the alarm is set, so the rebuilt screen
					// uses the fully loaded data.
					setAlarmInfo(aiToLoad);
					show(true);
				} else {
					TmAlerts.hideCurrentAlert();
				}
				return true;
			}
		
		});	
	}
	
}
