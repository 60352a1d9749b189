/*
 * Builds the screen that lists the alarms currently being monitored, giving the shared alarm list
 * page its title, its rows from the alarm handler and its empty-list text. Some commands appear
 * only when a runtime condition holds: minimize support, action mode in the session settings, or
 * stored person info being present. Four commands are handled here and every other message falls
 * through to the superclass.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.visit.PersonInfoListPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;

public class MonitoredAlarmsPage extends AbstractAlarmListPage {

	public MonitoredAlarmsPage(AlarmPage alarmPage) {
		super(alarmPage);
	}

	/**
	 * Returns the instance held by the MIDlet instead of creating one, so every caller works with
	 * the same page.
	 */
	public static MonitoredAlarmsPage get() {
		return TmMIDlet.get().getMonitoredAlarmsPage();
	}

	@Override
	public void populateScreen(Screen screen) {
		setTitle(Texts.TITLE_MONITORED_ALARMS);
		super.populateScreen(screen);

		if (TmMIDlet.get().isMinimizeSupported()) {
			addRightCommand(TmCmd.HideApplication);
		}
		if (Session.get().getSettings().isActionMode()) {
			addRightCommand(TmCmd.ShowPlannedVisits);
		}
		addBluetoothSearchCommands();
		// This check runs each time the screen is populated, so the person info command appears
		// only when storage held entries at that moment.
		if (!TmMIDlet.get().getStorageFacade().getPersonInfoStorage()
				.isEmpty()) {
			addRightCommand(TmCmd.ShowPersonInfoList);
		}

		// These three commands are added every time, after the conditional ones.
		addRightCommand(TmCmd.ShowCallPage);
		addRightCommand(TmCmd.ShowFinishedAlarms);
		addRightCommand(TmCmd.Logout);
	}

	@Override
	void populateAlarmList(List alarmList) {
		Vector alarms = AlarmHandler.get().getMonitoredAlarms();

		// Each element is cast to Alarm, so a non-Alarm entry would throw ClassCastException; rows
		// follow the vector's order.
		for (int i = 0; i < alarms.size(); i++) {
			alarmList.add(new AlarmListItem((Alarm) alarms.elementAt(i)));
		}
	}

	@Override
	Widget getNoAlarmsIndicator() {
		return new TextArea().setText(Texts.VALUE_NO_MONITORED_ALARMS);
	}

	@Override
	public boolean onMessage(Object messageId, Object[] data) {
		if (TmCmd.ShowAbout.equals(messageId)) {
			TmMIDlet.get().ShowAboutAlert();
			// Each handled command returns false after opening its page; unmatched ids reach
			// super.onMessage.
			return false;
		}
		if (TmCmd.ShowFinishedAlarms.equals(messageId)) {
			FinishedAlarmsPage.get().show();
			return false;
		}
		if (TmCmd.ShowPersonInfoList.equals(messageId)) {
			PersonInfoListPage.get().showLoading();
			return false;
		}
		if (TmCmd.ShowPlannedVisits.equals(messageId)) {
			PlannedVisitsPage.get().show();
			return false;
		}

		return super.onMessage(messageId, data);
	}

}
