/*
 * Lists the alarms AlarmHandler reports as finished, one list item per alarm, with Back on the
 * right soft key. The title is set before the list base class populates the screen. When there are
 * no finished alarms, a text widget is shown in place of the list.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.ui.Texts;

public class FinishedAlarmsPage extends AbstractAlarmListPage {

	public FinishedAlarmsPage(AlarmPage alarmPage) {
		super(alarmPage);
	}

	public static FinishedAlarmsPage get() {
		return TmMIDlet.get().getFinishedAlarmsPage();
	}
	
	public void populateScreen(Screen screen) {
		setTitle(Texts.TITLE_FINISHED_ALARMS);
		super.populateScreen(screen);
		addRightCommand(TmCmd.Back);
	}

	/**
	 * Items follow the order of AlarmHandler's finished vector. Every element must be an Alarm, or
	 * the cast fails.
	 */
	void populateAlarmList(List list) {
		Vector finishedAlarms = AlarmHandler.get().getFinishedAlarms();
		for (int i = 0; i < finishedAlarms.size(); i++) {
			list.add(new AlarmListItem((Alarm) finishedAlarms.elementAt(i)));
		}
	}

	Widget getNoAlarmsIndicator() {
		return new TextArea().setText(Texts.VALUE_NO_FINISHED_ALARMS);
	}
	
	public boolean onMessage(Object message, Object[] parameters) {
		return super.onMessage(message, parameters);
	}
	
}
