package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import org.kalmeo.kuix.widget.RadioButton;
import org.kalmeo.kuix.widget.RadioGroup;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.TesListItem;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;

/**
 * Lets the user pick a reason and sign the current alarm, then moves back to the right list page.
 */
public class AlarmSigningPage extends AbstractAlarmPage {

	private AlarmPage alarmPage;
	
	/**
	 * alarmPage is compared by reference to tell where signing was started from.
	 */
	public AlarmSigningPage(AlarmPage alarmPage) {
		this.alarmPage = alarmPage;
	}
	
	public static AlarmSigningPage get() {
		return TmMIDlet.get().getAlarmSigningPage();
	}
	
	public void populateScreen(Screen screen) {
		super.populateScreen(screen);

		ScrollPane pane;
		Widget w;
		pane = new ScrollPane();
		screen.add(pane);

		w = new Container();
		pane.add(w);
		w.add(newUnderlinedLabelItem(Texts.LABEL_CHOOSE_REASON));
		RadioGroup rg = new RadioGroup();
		rg.setId("reason_rg");
		pane.add(rg);
		// The first reason gets focus; if the list is empty the group has no buttons and signing
		// only shows the choose-reason alert.
		Vector reasonList = AlarmHandler.get().getReasonList();
		for (int j = 0; j < reasonList.size(); j++) {
			RadioButton rb = new RadioButton();
			TesListItem item = (TesListItem) reasonList.elementAt(j);
			rb.add(new Text().setText(item.itemText));
			rb.setId(item.itemId);
			rb.setValue(item.itemText);
			if (j == 0) {
				rb.requestFocus();
			}
			rg.add(rb);
		}

		addLeftCommand(TmCmd.SignAlarm);
		addRightCommand(TmCmd.Back);
	}
	
	/**
	 * Returns the reason id of the selected radio button, or null if none is selected.
	 */
	private String getReasonId() {
		RadioGroup rg = (RadioGroup) screen.getWidget("reason_rg");
		Widget rb = rg.getSelectedRadioButton();
		if (rb != null) {
			return rb.getId();
		}
		return null;
	}
	
	public boolean onMessage(Object message, Object[] parameters) {
		
		if (TmCmd.SignAlarm.equals(message)) {
			String reasonId = getReasonId();
			if (reasonId != null) {
				AlarmHandler.get().signAlarm(alarmInfo, reasonId);
				// When opened from the alarm page, navigation skips back past that page too.
				if (previousPage == alarmPage) {
					// The alarm should be monitored again, so go back
					// either to the Reminders page or incoming alarms page
					if (previousPage.getPreviousPage() == this || previousPage.getPreviousPage() == null) {
						// The alarm page was opened over this page (an alarm or a reminder came
						// while signing), or was left back to this page (that alarm rejected);
						// going back past it would show this page again, or the login page.
						MonitoredAlarmsPage.get().show();
					} else {
						previousPage.showPrevious();
					}
				} else {
					// Alarm has been fully handled and should be shown again in the Reminders page
					showPrevious();
				}
			} else {
				TmAlerts.alert(Texts.ALERT_CHOOSE_REASON);
			}
			return false;
		}
		
		return super.onMessage(message, parameters);
	
	}
	
}
