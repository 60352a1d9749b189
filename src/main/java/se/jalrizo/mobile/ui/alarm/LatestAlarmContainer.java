/*
 * Builds a titled table of earlier alarms. Each non-null entry becomes a date/time cell, a
 * vertical stack of type, reason, staff name and staff phone, and then a break widget that ends
 * the row. The constructor sets a border layout, with the title north and the table center, and
 * fills the table once.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextWidget;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.dm80.data.LatestAlarm;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;

public class LatestAlarmContainer extends Widget {

	Text label;
	Widget container;
	boolean showPhoneNumbersAsLinks;
	
	public LatestAlarmContainer(String title, Vector alarms) {
		super("latestalarmcontainer");
		
		parseAuthorStyle("layout: borderlayout");

		container = new Widget();
		container.parseAuthorStyle("layout:tablelayout; gap: 4; layout-data: bld(center)");
		add(container);

		label = new Text();
		label.setText(title);
		label.parseAuthorStyle("layout-data: bld(north);font-style:underlined");
		add(label);

		populate(alarms);
	}
	
	private void populate(Vector alarms) {
		// Clearing first means a call always leaves only the new rows. A null or empty vector
		// shows a single not-available text in their place.
		container.removeAll();
		
		if (alarms == null || alarms.size() == 0) {
			TextWidget t = new Text();
			t.setText(Texts.VALUE_NOT_AVAILABLE);
			container.add(t);
		} else {
			Enumeration e = alarms.elements();
			while (e.hasMoreElements()) {
				LatestAlarm a = (LatestAlarm) e.nextElement();
				// A null entry is skipped and leaves no row.
				if (a == null) {
					continue;
				}
				// Date/time
				DateTimeWidget w = new DateTimeWidget(a.dateTime);
				container.add(w);
		
				// Details, vertically
				Widget detailsW = new Container(true);
				// Type, reason and staff name appear only when they hold non-whitespace text. The
				// phone appears whenever it is non-empty.
				if (a.alarmType != null && a.alarmType.trim().length() > 0) {
					detailsW.add(new Text().setText(a.alarmType));
				}
				if (a.alarmReason != null && a.alarmReason.trim().length() > 0) {
					detailsW.add(new Text().setText(a.alarmReason));
				}
				if (a.personnel != null) {
					String serviceperson = a.personnel.getFullName();
					if (serviceperson.trim().length() > 0) {
						detailsW.add(new Text().setText(serviceperson));
					}
					if (a.personnel.phoneNumber != null && a.personnel.phoneNumber.length() > 0) {
						Text t = new Text();
						t.setText(a.personnel.phoneNumber);
						// The field defaults to false, so a number gets the phoneLink style class
						// only after it has been set to true.
						if (showPhoneNumbersAsLinks) {
							t.setStyleClass("phoneLink");
						}
						detailsW.add(t);
					}
				}
				container.add(detailsW);
		
				// Line break
				container.add(new Widget("break"));
			}
		}		
	}
	
	
}
