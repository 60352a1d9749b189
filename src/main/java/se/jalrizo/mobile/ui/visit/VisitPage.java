/*
 * Shows one visit on a tabbed screen and drives its lifecycle: start, select or unselect services,
 * end, report an exception, and lock or unlock the door. setVisit or loadAndShowVisit must supply
 * the visit before the screen is built, because populateScreen and most of onMessage read it
 * without a null check. Checkbox actions built by getServicesCheckboxes return to onMessage as
 * SelectItem and UnselectItem, which edit visit.performedServices. setUiAsStarted records
 * timeStarted, and endVisit and onRemoved add the seconds elapsed since then to the visit's time
 * spent before reporting or storing it.
 */
package se.jalrizo.mobile.ui.visit;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.CheckBox;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TabFolder;
import org.kalmeo.kuix.widget.TabItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm80.data.NextVisitInfo;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.dm80.data.Service;
import se.jalrizo.mobile.dm80.data.TesListItem;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.lock.PhoniroHandler;
import se.jalrizo.mobile.storage.VisitStorage;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.LockCommandCallbackWithErrorHandling;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

/**
 * The page is reached through get(), which returns the instance held by TmMIDlet, so its fields
 * carry over from one visit to the next until onRemoved clears them.
 */
public class VisitPage extends AbstractBasePage {

	/**
	 * The visit being shown; performedServices is filled in by setVisit, and every selection
	 * handler in onMessage changes this object directly.
	 */
	private Visit visit;
	private TabFolder tabFolder;
	/**
	 * Tab fields are rebuilt on each populateScreen; planTab stays null when the visit is ended or
	 * has no description, and setUiAsStarted then falls back to servicesTab.
	 */
	private TabItem pInfoTab;
	private TabItem planTab;
	private TabItem performedTab;
	private TabItem servicesTab;
	/**
	 * Start of the current counting period, set only by setUiAsStarted and cleared by onRemoved;
	 * elapsed time is measured from here in seconds.
	 */
	private Date timeStarted;
	/**
	 * One marker confirms both StartVisit and EndVisit; it is passed as the single action argument
	 * so onMessage skips the confirmation step.
	 */
	public static final String START_VISIT_ARG_CONFIRMED = "Confirmed";

	public VisitPage() {
		super();
	}

	public static VisitPage get() {
		return TmMIDlet.get().getVisitPage();
	}

	/**
	 * Package-private hook passed to UiUtil.getPhoneNumberWidgets; here it always asks for links.
	 */
	boolean showPhoneNumbersAsLinks() {
		return true;
	}

	/**
	 * Only when performedServices is null is it seeded with a copy of each planned service, so a
	 * fresh visit starts with every planned service ticked, while a list already saved is kept as
	 * it is. Example: planned [A, B] and performed null gives performed [A', B'].
	 */
	public void setVisit(Visit visit) {
		this.visit = visit;
		if (visit.performedServices == null) {
			visit.performedServices = new Vector();
			if (visit.plannedServices != null) {
				for (int i = 0; i < visit.plannedServices.size(); i++) {
					Service service = new Service((Service) visit.plannedServices.elementAt(i));
					visit.performedServices.addElement(service);
				}
			}
		}
	}

	public Visit getVisit() {
		return visit;
	}

	/**
	 * Builds a border layout with the visit header in the north and the tab folder in the center;
	 * the set of tabs and the commands depend on whether the visit has ended or has an exception.
	 */
	protected void populateScreen(Screen screen) {

		String patientName = visit.pInfo.getName();
		setTitle(patientName);

		screen.parseAuthorStyle("layout: borderlayout");

		Widget visitInfoContainer = new Widget("patientcontainer");
		visitInfoContainer.parseAuthorStyle("layout-data: bld(north);layout: inlinelayout(false,left)");

		StringBuffer sb = new StringBuffer();
		// The header reads as the time span, a space and the visit name when a start time exists,
		// otherwise just the name.
		if (visit.startTime != null) {
			sb.append(visit.getTimeSpan()).append(' ');
		}
		sb.append(visit.name);
		visitInfoContainer.add(newValueItem(sb.toString()));
		screen.add(visitInfoContainer);

		tabFolder = new TabFolder();
		tabFolder.parseAuthorStyle("layout-data: bld(center)");

		// Patient info
		pInfoTab = new TabItem();
		pInfoTab.setLabel(Texts.TAB_INFO);
		tabFolder.addTabItem(pInfoTab);
		ScrollPane tab1ScrollPane = new ScrollPane();
		pInfoTab.add(tab1ScrollPane);
		// Without a patient name the address and phone block is skipped, but the door code, key
		// info and notes below still read visit.pInfo.
		if (patientName != null) {
			Widget infoContainer = new Container();
			infoContainer.parseAuthorStyle("layout: inlinelayout(false,left)");
			PersonInfo pInfo = visit.pInfo;
			infoContainer.add(newValueItem(pInfo.address));
			infoContainer.add(newValueItem(new StringBuffer().append(pInfo.zipCode).append(" ").append(pInfo.city)
					.toString()));

			Widget[] phoneNumberWidgets = UiUtil.getPhoneNumberWidgets(pInfo.phoneNo, showPhoneNumbersAsLinks());
			for (int i = 0; i < phoneNumberWidgets.length; i++) {
				infoContainer.add(phoneNumberWidgets[i]);
			}
			tab1ScrollPane.add(infoContainer);
		}

		Widget detailsContainer = new Container(true);
		// Door Code
		Widget doorCodeLabel = new Widget();
		doorCodeLabel.parseAuthorStyle("gap: 3");
		doorCodeLabel.add(newUnderlinedLabelItem(Texts.LABEL_DOORCODE));
		doorCodeLabel.add(newValueItem(visit.pInfo.doorCode));
		detailsContainer.add(doorCodeLabel);

		// Key info
		Widget keyInfoLabel = new Widget();
		keyInfoLabel.parseAuthorStyle("gap: 3");
		keyInfoLabel.add(newUnderlinedLabelItem(Texts.LABEL_KEYINFO));
		keyInfoLabel.add(newValueItem(visit.pInfo.keyInfo));
		detailsContainer.add(keyInfoLabel);

		// Route info
		detailsContainer.add(newUnderlinedLabelItem(Texts.LABEL_ROUTEDESC));
		detailsContainer.add(newValueItem(visit.pInfo.routeDescription));
		tab1ScrollPane.add(detailsContainer);

		// Important notes
		Widget importantNotesContainer = new Container(true);
		importantNotesContainer.add(newUnderlinedLabelItem(Texts.LABEL_HEALTHINFO));
		importantNotesContainer.add(newValueItem(visit.pInfo.importantNotes));
		tab1ScrollPane.add(importantNotesContainer);

		NextVisitInfo nextPlannedVisit = visit.nextPlannedVisit;
		Widget nextPlannedVisitsContainer = new Container(true);
		nextPlannedVisitsContainer.add(newUnderlinedLabelItem(Texts.LABEL_PLANNEDVISITS));
		// With no next planned visit an empty value item is still added under the label, so the
		// section always appears.
		if (nextPlannedVisit == null) {
			nextPlannedVisitsContainer.add(newValueItem(null));
		} else {
			Widget nextPlannedVisitContainer = new Container(false);
			nextPlannedVisitsContainer.add(nextPlannedVisitContainer);

			Widget dateLabel = new DateTimeWidget(nextPlannedVisit.startTime);
			nextPlannedVisitContainer.add(dateLabel);

			Widget visitDetailsContainer = new Container(true);
			nextPlannedVisitContainer.add(visitDetailsContainer);

			visitDetailsContainer.add(newValueItem((nextPlannedVisit.name)));
			visitDetailsContainer.add(newValueItem(nextPlannedVisit.personnel));
		}
		tab1ScrollPane.add(nextPlannedVisitsContainer);

		// An open visit gets the plan and services tabs; an ended visit, or one with an exception,
		// gets a single read-only performed tab.
		if (visit.endTime == null && !visit.hasException()) {
			// Visit is not ended.
			if (visit.description != null) {
				planTab = new TabItem();
				planTab.setLabel(Texts.TAB_PLAN);
				tabFolder.addTabItem(planTab);
				ScrollPane tab2ScrollPane = new ScrollPane();
				planTab.add(tab2ScrollPane);

				Widget descContainer = new Container(true);
				descContainer.add(newUnderlinedLabelItem(Texts.LABEL_VISIT_DESCRIPTION));
				descContainer.add(newValueItem(visit.description));
				tab2ScrollPane.add(descContainer);

				if (visit.plannedServices != null) {
					Widget plannedVisitsContainer = new Container(true);
					tab2ScrollPane.add(plannedVisitsContainer);
					plannedVisitsContainer.add(newUnderlinedLabelItem(Texts.LABEL_PLANNED_SERVICES));
					// The plan tab's checkboxes are ticked from performedServices, so unticking
					// one sends UnselectItem for that service id.
					plannedVisitsContainer.add(getServicesCheckboxes(visit.plannedServices, "plnd_svcs_rg",
							visit.performedServices, null));
				}
			}
			servicesTab = new TabItem();
			// The label changes to the more-services text when planned services exist, because
			// those are excluded from this tab by the call below.
			if (visit.plannedServices != null && visit.plannedServices.size() > 0) {
				servicesTab.setLabel(Texts.TAB_MORE_SERVICES);
			} else {
				servicesTab.setLabel(Texts.TAB_SERVICES);
			}
			tabFolder.addTabItem(servicesTab);

			ScrollPane tab3ScrollPane = new ScrollPane();
			tab3ScrollPane.setUseMarkers(false);
			servicesTab.add(tab3ScrollPane);

			Widget servicesContainer = new Container(true);
			// Lists every available service except the planned ones, ticked when present in
			// performedServices, so a planned service appears only on the plan tab.
			servicesContainer.add(getServicesCheckboxes(getAvailableServices(), "all_svcs_rg", visit.performedServices,
					visit.plannedServices));
			tab3ScrollPane.add(servicesContainer);

		} else {
			// Visit is ended.
			performedTab = new TabItem();
			performedTab.setLabel(Texts.TAB_PERFORMED);
			tabFolder.addTabItem(performedTab);
			ScrollPane tab2ScrollPane = new ScrollPane();
			performedTab.add(tab2ScrollPane);

			if (visit.description != null) {
				Widget descContainer = new Container(true);
				descContainer.add(newUnderlinedLabelItem(Texts.LABEL_VISIT_DESCRIPTION));
				descContainer.add(newValueItem(visit.description));
				tab2ScrollPane.add(descContainer);
			}

			if (visit.hasException()) {
				// Show missed services
				Widget missedServicesContainer = new Container(true);
				missedServicesContainer.add(newUnderlinedLabelItem(Texts.LABEL_MISSED_SERVICES));
				if (visit.plannedServices != null) {
					for (int i = 0; i < visit.plannedServices.size(); i++) {
						Service ps = (Service) visit.plannedServices.elementAt(i);
						// Planned services missing from performedServices, matched by
						// Service.equals through indexOf, are listed as missed.
						int idx = visit.performedServices.indexOf(ps);
						if (idx == -1) {
							missedServicesContainer.add(new Text().setText(ps.name));
						}
					}
					// The missed section is added only when planned services exist.
					tab2ScrollPane.add(missedServicesContainer);
				}

				Widget exceptionsContainer = new Container(true);
				exceptionsContainer.add(newUnderlinedLabelItem(Texts.LABEL_EXCEPTION));
				boolean canceledExceptions = false;
				// The exception id is looked up first in the cancel list and, if not found there,
				// in the missed list; when the last cancel item is reached the enumeration is
				// swapped for the missed list, and the flag stops a second swap so the loop ends
				// after the missed list. An empty cancel list is swapped before the loop.
				Vector exceptionItems = VisitHandler.get().getVisitExceptionCancel();
				if (exceptionItems.isEmpty()) {
					canceledExceptions = true;
					exceptionItems = VisitHandler.get().getVisitExceptionMissed();
				}
				for (Enumeration en = exceptionItems.elements(); en.hasMoreElements();) {
					TesListItem item = (TesListItem) en.nextElement();
					if (visit.exceptionGuid.equals(item.itemId)) {
						exceptionsContainer.add(new Text().setText(item.itemText));
						break;
					} else if (!en.hasMoreElements() && !canceledExceptions) {
						canceledExceptions = true;
						en = VisitHandler.get().getVisitExceptionMissed().elements();
					}
				}
				tab2ScrollPane.add(exceptionsContainer);
			}

			Widget performedServicesContainer = new Container(true);
			performedServicesContainer.add(newUnderlinedLabelItem(Texts.LABEL_PERFORMED_SERVICES));
			// Performed services are listed by name, or a single no-services text when the list is
			// empty.
			if (visit.performedServices.size() > 0) {
				for (int i = 0; i < visit.performedServices.size(); i++) {
					Service performedService = (Service) visit.performedServices.elementAt(i);
					performedServicesContainer.add(new Text().setText(performedService.name));
				}
			} else {
				performedServicesContainer.add(new Text().setText(Texts.VALUE_NO_PERFORMED_VISITS));
			}
			tab2ScrollPane.add(performedServicesContainer);

		}

		screen.add(tabFolder);

		// Bluetooth device commands are added for both open and ended visits; setUiAsStarted adds
		// them again after clearing all commands.
		addBluetoothDeviceCommands(visit.pInfo);

		// Commands: ended or excepted visits get only Back; a started visit gets the end and alarm
		// commands from setUiAsStarted; an unstarted visit gets start in action mode, the
		// exception command when it has a start time, and Back.
		if (visit.endTime != null || visit.hasException()) {
			// Show only back when there is an exception or visit is ended.
			addLeftCommand(TmCmd.Back);
		} else {
			// Visit is not ended and has no exception
			if (visit.started) {
				setUiAsStarted();
			} else {
				if (Session.get().getSettings().isActionMode()) {
					addLeftCommand(TmCmd.getActionString(TmCmd.StartVisit, VisitPage.START_VISIT_ARG_CONFIRMED));
				}
				// Visit has a start time
				if (visit.startTime != null) {
					addRightCommand(TmCmd.ShowVisitException);
				}
				addRightCommand(TmCmd.Back);
			}
		}
	}

	/**
	 * One checkbox per service not in exclude, with the service id as widget id and in its select
	 * and unselect actions; a null preSelected ticks all of them. Example: services [A, B, C],
	 * exclude [A], preSelected [C] gives B unticked and C ticked, and no focus is requested
	 * because index 0 was excluded.
	 */
	public static Widget getServicesCheckboxes(Vector services, String containerId, Vector preSelected, Vector exclude) {
		Widget container = new Widget();
		container.parseAuthorStyle("layout: inlinelayout(false,left)");
		container.setId(containerId);
		for (int i = 0; i < services.size(); i++) {
			Service s = (Service) services.elementAt(i);
			if (exclude == null || exclude.indexOf(s) == -1) {
				CheckBox c = new CheckBox();
				container.add(c);
				c.add(new Text().setText(s.name));
				c.setId(s.id);
				if (i == 0) {
					c.requestFocus();
				}
				// Select the service if it is present in the list
				if (preSelected == null || preSelected.indexOf(s) != -1) {
					c.setSelected(true);
				}
				c.setOnSelect(TmCmd.getActionString(TmCmd.SelectItem, s.id));
				c.setOnUnselect(TmCmd.getActionString(TmCmd.UnselectItem, s.id));
			}
		}
		return container;
	}

	/**
	 * Each command handled here returns false; any other command, including StartVisit with two or
	 * more arguments, goes to the base page.
	 */
	public boolean onMessage(Object command, Object[] args) {

		if (TmCmd.StartVisit.equals(command) && args.length < 2) {
			// Only a single argument equal to the confirmed marker counts as confirmation; otherwise
			// the user is asked first. A visit key with a presence method (the tag and lock popups)
			// goes on to TmMIDlet, which starts that visit.
			startVisit(args.length == 1 && args[0].equals(START_VISIT_ARG_CONFIRMED));
			return false;

		} else if (TmCmd.EndVisit.equals(command)) {
			// As with StartVisit, only a single marker argument skips the confirmation.
			endVisit(args.length == 1 && args[0].equals(START_VISIT_ARG_CONFIRMED));
			return false;

		} else if (TmCmd.SelectItem.equals(command)) {
			if (args != null && args.length > 0) {
				String service_id = args[0].toString();
				Vector availableServices = getAvailableServices();
				// A probe service holding only the id is looked up first among planned services
				// and then among available ones, and filled from the match before being added; an
				// id found in neither list is ignored.
				Service s = new Service();
				s.id = service_id;
				int idx;
				if (visit.plannedServices != null && (idx = visit.plannedServices.indexOf(s)) != -1) {
					s.copy((Service) visit.plannedServices.elementAt(idx));
					visit.performedServices.addElement(s);
				} else if ((idx = availableServices.indexOf(s)) != -1) {
					s.copy((Service) availableServices.elementAt(idx));
					visit.performedServices.addElement(s);
				}
			}
			return false;

		} else if (TmCmd.UnselectItem.equals(command)) {
			if (args != null && args.length > 0) {
				String service_id = args[0].toString();
				Service s = new Service();
				s.id = service_id;
				// An id not in performedServices is ignored and nothing is deleted or stored.
				int i = visit.performedServices.indexOf(s);
				if (i == -1) {
					return false;
				}
				// The stored service is deleted from persistence before it leaves the list; a stored
				// visit is saved again, so its record does not point at the deleted one.
				FloggyUtil.deletePersistable((Service) visit.performedServices.elementAt(i));
				visit.performedServices.removeElementAt(i);
				if (visit.__getId() > 0) {
					VisitStorage.get().storeVisit(visit);
				}
			}
			return false;

		} else if (TmCmd.ShowVisitException.equals(command)) {
			// The exception page receives the visit before it is shown, so it works on this same
			// object.
			VisitExceptionPage.get().setVisit(visit);
			VisitExceptionPage.get().showLoading();
			return false;

		} else if (TmCmd.UnlockDoor.equals(command)) {
			TmAlerts.alert(Texts.ALERT_UNLOCKING, 10000);
			// The first lock in the person's lock info is used when there is one; otherwise the
			// command goes to PhoniroHandler with the person's key.
			if (visit.pInfo.lockInfo().length > 0) {
				visit.pInfo.lockInfo()[0].unlock(new LockCommandCallbackWithErrorHandling());
			} else {
				PhoniroHandler.get().unlock(visit.pInfo.getKey());
			}
			return false;

		} else if (TmCmd.LockDoor.equals(command)) {
			TmAlerts.alert(Texts.ALERT_LOCKING, 10000);
			if (visit.pInfo.lockInfo().length > 0) {
				visit.pInfo.lockInfo()[0].lock(new LockCommandCallbackWithErrorHandling());
			} else {
				PhoniroHandler.get().lock(visit.pInfo.getKey());
			}
			// For a finished visit unlocked by the Bluetooth lock, locking is the last step, so
			// the planned visits page follows; endVisit reloaded this page for that purpose.
			if (visit.isFinished()) {
				if (visit.isUnlockedByBtLock) {
					PlannedVisitsPage.get().showLoading();
				}
			}
			return false;

		} else if (TmCmd.ShowMonitoredAlarms.equals(command)) {
			MonitoredAlarmsPage.get().show();
			return false;
		}
		return super.onMessage(command, args);
	}

	/**
	 * An unconfirmed call shows a confirmation whose action sends StartVisit again with the
	 * marker, coming back here with confirmed set. A confirmed call sets the start time and
	 * started flag, refreshes the commands only when the page is visible, and reports the start.
	 */
	public void startVisit(boolean confirmed) {
		if (visit == null) {
			return;
		}

		// Check if the visit is already started
		if (visit.isStarted()) {
			setUiAsStarted();
			return;
		}

		if (confirmed == false) {
			// Ask for confirmation
			TmAlerts.alertConfirmation(Texts.ALERT_STARTVISIT_CONFIRMATION, TmCmd.getActionString(TmCmd.StartVisit,
					START_VISIT_ARG_CONFIRMED), null);
			return;
		}

		visit.startTime = CalendarUtil.getTime();
		visit.started = true;
		if (isShown()) {
			setUiAsStarted();
		}

		// "Avstamning av besok": Action code 1 = start visit
		VisitHandler.get().reportVisit(visit, Visit.STATUS_STARTED);
	}

	public void endVisit(boolean confirmed) {
		if (visit == null) {
			return;
		}

		// Confirmation is asked only when the visit started less than 30 seconds ago, by integer
		// seconds: started 20 seconds ago asks, started 45 seconds ago ends at once.
		if (confirmed == false) {
			long currentTime = CalendarUtil.getTime().getTime();
			if (((currentTime - visit.startTime.getTime()) / 1000) < 30) {
				TmAlerts.alertConfirmation(Texts.ALERT_ENDVISIT_CONFIRMATION, TmCmd.getActionString(TmCmd.EndVisit,
						START_VISIT_ARG_CONFIRMED), null);
				return;
			}
		}

		// A planned visit, or an unplanned one with at least one performed service, can end; an
		// unplanned one with none only shows an alert and stays open.
		if (visit.isPlanned() || !visit.performedServices.isEmpty()) {

			// If any planned service is missing, the visit is not ended here but handed to the
			// exception page to explain the gap.
			if (arePlannedServicesPerformed()) {

				// Add the time spent & end time & report to server
				visit.timeSpentOnVisit += (CalendarUtil.getTime().getTime() - timeStarted.getTime()) / 1000;
				visit.endTime = CalendarUtil.getTime();
				// "Avstamning av besok": Action code 2 = end visit
				VisitHandler.get().reportVisit(visit, Visit.STATUS_SERVICED);
				// "Tidsrapportering": Action code 3
				VisitHandler.get().reportVisit(visit, Visit.STATUS_FINISHED);

				// Save the visit, checks for saved visit are based on this.
				VisitHandler.get().storeFinishedVisit(visit);

				if (visit.isUnlockedByBtLock) {
					// Reload this page so the door can be locked with the
					// Bluetooth lock; locking then returns to the planned
					// visits page.
					showReloaded();

				} else {
					// Default case: show the planned visits page
					PlannedVisitsPage.get().showLoading();
				}

			} else { // When not all planned services are performed
				VisitExceptionPage.get().setVisit(visit);
				VisitExceptionPage.get().showLoading();
			}
		} else { // Unplanned visit without any performed services
			TmAlerts.alert(Texts.ALERT_MISSING_SERVICE, 20000);
			return;
		}
	}

	/**
	 * Package-private so building and selecting use the same service list from VisitHandler;
	 * SelectItem looks ids up in it.
	 */
	Vector getAvailableServices() {
		return VisitHandler.get().getServiceList();
	}

	/**
	 * Switches to the plan tab, or the services tab without one, and replaces all commands with
	 * end visit plus optional alarm, hide and Bluetooth commands.
	 */
	private void setUiAsStarted() {
		if (planTab != null) {
			tabFolder.setCurrentTabItem(planTab);
		} else {
			tabFolder.setCurrentTabItem(servicesTab);
		}
		removeAllCommands();
		addLeftCommand(TmCmd.EndVisit);
		if (AlarmHandler.get().getMonitoredAlarms().size() > 0) {
			addRightCommand(TmCmd.ShowMonitoredAlarms);
		}

		if (TmMIDlet.get().isMinimizeSupported()) {
			addRightCommand(TmCmd.HideApplication);
		}

		addBluetoothDeviceCommands(visit.pInfo);

		// Each call restarts the counting period, so time is counted from the latest call, not
		// from the visit's start time.
		timeStarted = CalendarUtil.getTime();
	}

	/**
	 * True when there are no planned services; false when performedServices is null; otherwise
	 * true only if every planned service is found. Example: planned [A, B] and performed [B] gives
	 * false.
	 */
	boolean arePlannedServicesPerformed() {
		boolean plannedServicesPerformed = true;
		if (visit.plannedServices != null) {
			// Does performed services contain planned services
			if (visit.performedServices == null) {
				return false;
			}
			for (int i = 0; i < visit.plannedServices.size(); i++) {
				Service ps = (Service) visit.plannedServices.elementAt(i);
				int idx = visit.performedServices.indexOf(ps);
				if (idx == -1) {
					plannedServicesPerformed = false;
					break;
				}
			}
		}
		return plannedServicesPerformed;
	}

	public void onRemoved() {
		// Removes references to help GC
		tabFolder = null;
		pInfoTab = null;
		planTab = null;
		performedTab = null;
		servicesTab = null;

		super.onRemoved();

		// Persist the visit (if not finished) when the page is removed
		if (visit != null && !visit.isFinished() && timeStarted != null) {
			visit.timeSpentOnVisit += (CalendarUtil.getTime().getTime() - timeStarted.getTime()) / 1000;
			VisitStorage.get().storeVisit(visit);
			VisitHandler.get().scheduleStartedVisitReminder();
		}
		// The time counted is this visit's only; a visit shown next counts from its own start.
		timeStarted = null;
	}

	public void loadAndShowVisit(final Visit viToLoad) {

		// The blocking alert is shown and the canvas revalidated before the task is queued, so the
		// alert can appear while the worker loads.
		TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
		Kuix.getCanvas().revalidateAsSoonAsPossible();

		Worker.instance.pushTask(new TmWorkerTask() {
			public boolean runProtected() {
				if (viToLoad != null) {
					// Loading runs on the worker thread so the blocking alert can be drawn first;
					// on a load failure the alert gives way to a read error and the page is not shown.
					if (!viToLoad.isFullyLoaded()) {
						try {
							viToLoad.loadFully();
						} catch (FloggyException e) {
							// Loading failed; hide the loading alert and say so
							TmAlerts.hideCurrentAlert();
							TmAlerts.alert(Texts.ALERT_ERROR_GENERAL_READ_FAILURE);
							return true;
						}
					}
					// setVisit runs after the full load, since its seeding of performed services
					// reads plannedServices.
					setVisit(viToLoad);
					show(true);
				}
				return true;
			}
		});
	}
}
