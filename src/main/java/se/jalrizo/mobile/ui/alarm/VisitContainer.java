/*
 * Displays an underlined heading above a table of visit activities, in a border layout with the
 * heading at north and the table in the centre. The constructor builds both children and then
 * calls populate. For each activity, populate adds a date-time cell, then a container with the
 * activity name, the personnel's full name and phone widgets, then a break. A null or empty vector
 * gives a single not-available text.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.dm80.data.PersonnelActivity;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.UiUtil;

public class VisitContainer extends Widget {
	Text label;
	Widget visitsContainer;
	/**
	 * Set once in the constructor and passed to UiUtil.getPhoneNumberWidgets for every phone
	 * number.
	 */
	boolean showPhoneNumbersAsLinks;

	public VisitContainer(boolean showPhoneNumbersAsLinks, String label,
			Vector visitActivities) {
		super("visitcontainer");
		parseAuthorStyle("layout: borderlayout");
		this.showPhoneNumbersAsLinks = showPhoneNumbersAsLinks;

		visitsContainer = new Widget();
		visitsContainer.parseAuthorStyle("layout:tablelayout; gap: 4; "
				+ "layout-data: bld(center)");
		add(visitsContainer);

		this.label = new Text();
		this.label.setText(label);
		this.label.parseAuthorStyle("layout-data: bld(north);"
				+ "font-style:underlined");
		add(this.label);

		populate(visitActivities);
	}

	private void populate(Vector visitActivities) {
		// Clearing first means a repeated call replaces the earlier rows instead of appending to
		// them.
		visitsContainer.removeAll();
		if (visitActivities == null || visitActivities.size() == 0) {
			// if no vector or elements exist add a text with N/A
			Text text = new Text();
			text.setText(Texts.VALUE_NOT_AVAILABLE);
			visitsContainer.add(text);
			return;
		}

		// The first item is a Date+Time panel and the second is a container
		// holding the rest of the visit activity elements
		for (Enumeration e = visitActivities.elements(); e.hasMoreElements();) {
			// Every non-null element must be a Visit or the cast throws; null elements are skipped
			// and add no row.
			PersonnelActivity activity = (Visit) e.nextElement();
			if (activity == null) {
				continue;
			}

			visitsContainer.add(new DateTimeWidget(activity.startTime));

			Widget personnelContainer = new Container(true);

			if (activity.name != null) {
				personnelContainer.add(new Text().setText(activity.name));
			}

			if (activity.personnel != null) {

				String name = activity.personnel.getFullName();
				// getFullName's result is used without a null check; a name that is only
				// whitespace is left out.
				if (name.trim().length() > 0) {
					personnelContainer.add(new Text().setText(name));
				}

				// Phone widgets are added only for a non-null, non-empty number, in the order
				// UiUtil returns them.
				if (activity.personnel.phoneNumber != null
						&& activity.personnel.phoneNumber.length() > 0) {
					Widget[] widgets = UiUtil.getPhoneNumberWidgets(
							activity.personnel.phoneNumber,
							showPhoneNumbersAsLinks);
					for (int i = 0; i < widgets.length; i++) {
						personnelContainer.add(widgets[i]);
					}
				}
			}
			visitsContainer.add(personnelContainer);
			// The break ends the table row, so each activity gets its own date cell and details
			// cell.
			visitsContainer.add(new Widget("break"));
		}
	}
}
