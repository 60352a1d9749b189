/*
 * Shows a blocking popup with one entry for each person found with a lock, and each button's
 * command carries lockType. In action mode an entry has an underlined name and a row of buttons:
 * start that person's first planned visit, if any, and start a new unplanned visit. Otherwise an
 * entry is a single button that starts an unplanned visit. An empty vector shows a timed alert
 * instead.
 */
package se.jalrizo.mobile.ui;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

public class VisitWithLockPopup {
    public static void show (Vector personInfos, final String lockType) {
        Widget root = new PopupWithButtons();

        if (!personInfos.isEmpty()) {
        	for (Enumeration peopleEnum = personInfos.elements(); peopleEnum.hasMoreElements();) {
                PersonInfo personInfo = (PersonInfo) peopleEnum.nextElement();
                // Planned visits are looked up for every person, but only action mode uses them.
                Vector visits = VisitHandler.get().findPlannedVisitsByPersonInfo(personInfo);
                
                if (Session.get().getSettings().isActionMode() == false) {
                	root.add(UiUtil.createButton(
                			StringUtil.limit(personInfo.getName(), 20),
                			TmCmd.getActionString(TmCmd.NewUnplannedVisit, 
                			new String[] { personInfo.getKey(), lockType})));
                } else {
                	root.add(UiUtil.newLabelItem(personInfo.getName(), "font-style: underlined"));
                	
                	Widget actions = new Widget();
                	// Inline layout puts the planned and unplanned buttons side by side.
                	actions.parseAuthorStyle("layout: inlinelayout(false,fill);");
	                if (visits.size() > 0) {
	                	EventLog.add("Found a planned visit.");
	                	// Only the first planned visit is offered. The order comes from
	                	// VisitHandler.
	                	Visit visit = (Visit) visits.elementAt(0);
	                	actions.add(UiUtil.createButton(getVisitButtonName(visit), 
	                			TmCmd.getActionString(TmCmd.StartVisit, 
	                			new String[] { visit.getKey(), lockType})));
	                	
	                } else {
	                	EventLog.add("Didn't find any planned visits.");
	                }
	                actions.add(UiUtil.createButton(
	                		StringUtil.limit(Texts.CMD_NEW_UNPLANNED_VISIT, 20), 
	            			TmCmd.getActionString(TmCmd.NewUnplannedVisit, 
	            			new String[] { personInfo.getKey(), lockType })));
	            	root.add(actions);
	            }
            }
        	// The null command makes a Back button that only closes the popup, through
        	// createButton.
        	root.add(UiUtil.createButton(Texts.CMD_BACK, null));
        	
        	TmAlerts.alertBlocking(root);
        } else {
        	// The 10000 value is passed to TmAlerts.alert as the display duration.
        	TmAlerts.alert(Texts.ALERT_NO_LOCKS_FOUND, 10000);
        	EventLog.add("Didn't find any PersonInfo.");
        }
    }
    

	/**
	 * Joins the formatted start time, a space and the visit name. StringUtil.limit then caps the
	 * whole label at 15 characters, so long names are cut after the time.
	 */
	private static String getVisitButtonName(final Visit visit) {
		return StringUtil.limit(new StringBuffer(CalendarUtil.getFormattedTime(
				visit.getStartTime())).append(" ").append(visit.getName()).toString(), 15);
	}
	
	
	
}
