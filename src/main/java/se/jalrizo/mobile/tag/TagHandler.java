/*
 * Base class for tag sources. Subclasses say whether a search must be started and which
 * verification-method string to report. handleTagDetection is their common response to a tag. When
 * a user is logged in, it either ends the running visit that belongs to the tag, or builds a popup
 * offering up to two planned visits, a new unplanned visit and a back button. Ending the visit and
 * showing the popup are queued on the Worker instead of running in the detecting thread.
 */
package se.jalrizo.mobile.tag;

import java.util.Vector;

import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.ui.PopupWithButtons;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

public abstract class TagHandler {

    /**
     * Latest detected uid; it is also set when nobody is logged in.
     */
    protected String lastDetectedUid;

    public abstract boolean requiresSearch();

    public abstract void searchForTags();

    public void handleTagDetection(String uid) {
        EventLog.add("Handling Tag: "+uid);
        // Stored even when not logged in.
        lastDetectedUid = uid;
        if(!Session.get().isLoggedIn()){
            return;
        }

        //If we already have a started visit matching the detected tag, end it directly!
        final Visit currentVisit = VisitPage.get().getVisit();
        //if there IS a visit, check if it's a match and end it
        if(currentVisit != null && currentVisit.pInfo != null && uid.equals(currentVisit.pInfo.rfid) && currentVisit.isStarted() && !currentVisit.isFinished()){
            EventLog.add("A matching visit is already started. Ending the visit.");
            // The visit page is shown first, and endVisit is then queued on the worker.
            if(!VisitPage.get().isShown()){
                VisitPage.get().show();
            }
            Worker.instance.pushTask(new TmWorkerTask() {
                public boolean runProtected() {
                    VisitPage.get().endVisit(false);
                    return true;
                }
            });
            return;
        }

        EventLog.add("Searching for PersonInfo with tag...");
        //Hitta klient i storage-facaden med denna rfid.
        PersonInfo pi = TmMIDlet.get().getStorageFacade().getPersonInfoStorage().findPersonInfoByRFID(uid);

        //Popup
        final Widget popup = new PopupWithButtons();
        // A known tag shows the person's name; an unknown tag shows the raw uid.
        if (pi != null) {
            popup.add(new TextArea()
                    .setText(new StringBuffer(Texts.ALERT_KNOWN_NFC_TAG_DETECTED_1)
                    .append(' ')
                    .append(pi.getName())
                    .append(' ')
                    .append(Texts.ALERT_NFC_TAG_DETECTED_2).toString()));
        } else {
            popup.add(new TextArea()
                    .setText(new StringBuffer(Texts.ALERT_UNKNOWN_NFC_TAG_DETECTED_1)
                    .append(' ')
                    .append(uid)
                    .append(' ')
                    .append(Texts.ALERT_NFC_TAG_DETECTED_2).toString()));
        }

        //Om vi kommer hit så har vi inte bara hittat en tag, vi har hittat en kund också! :)
        if (pi != null) {
            EventLog.add("Found PersonInfo with tag.");
            //Vi har en kund. PlanVisit?
            Vector visits = VisitHandler.get().findPlannedVisitsByPersonInfo(pi);

            if (visits.size() > 0) {
                EventLog.add("Found a planned visit.");
                Visit firstVisit = (Visit) visits.elementAt(0);
                popup.add(UiUtil.createButton(getVisitButtonName(firstVisit),
                        TmCmd.getActionString(TmCmd.StartVisit, new String[]{firstVisit.getKey(), getPresenceVerificationMethod()})));

            } else {
                EventLog.add("Didn't find any planned visits.");
            }

            if (visits.size() > 1) {
                EventLog.add("Found more than one visit.");
                Visit secondVisit = (Visit) visits.elementAt(1);
                popup.add(UiUtil.createButton(getVisitButtonName(secondVisit),
                        TmCmd.getActionString(TmCmd.StartVisit, new String[]{secondVisit.getKey(), getPresenceVerificationMethod()})));
            }

            // For a known person, the unplanned visit carries the person's key and the
            // verification method; the unknown-tag branch sends the bare command with neither.
            popup.add(UiUtil.createButton(Texts.CMD_NEW_UNPLANNED_VISIT, TmCmd.getActionString(TmCmd.NewUnplannedVisit, new String[]{pi.getKey(), getPresenceVerificationMethod()})));

        } else {
            EventLog.add("Didn't find any matching PersonInfo.");
            //Vi har ingen kund. Nytt oplanerat besök.
            popup.add(UiUtil.createButton(Texts.CMD_NEW_UNPLANNED_VISIT, TmCmd.NewUnplannedVisit));

        }
        popup.add(UiUtil.createButton(Texts.CMD_BACK, TmCmd.Close));

        // The blocking popup is shown from a worker task, after all buttons have been added.
        Worker.instance.pushTask(new TmWorkerTask() {

            public boolean runProtected() {
                TmAlerts.alertBlocking(popup);
                return true;
            }
        });
    }

    protected abstract String getPresenceVerificationMethod();

    /**
     * Builds "start time, space, name" and cuts it with StringUtil.limit to 20 so it fits on a
     * button.
     */
    protected String getVisitButtonName(Visit v){
        String str= new StringBuffer(CalendarUtil.getFormattedTime(v.getStartTime()))
                .append(" ")
                .append(v.getName()).toString();
        return StringUtil.limit(str, 20);
    }

    /**
     * Walks planned visits in order, skipping non-Visit elements and visits without a person or
     * rfid, and returns the first rfid found, or null.
     */
    protected String getFirstPlannedVisitTagUid(){
        Vector visits = VisitHandler.get().getPlannedVisits();
        for(int i=0; i<visits.size(); i++){
            Object next = visits.elementAt(i);
            if(next instanceof Visit){
                Visit v = (Visit)next;
                if(v.pInfo == null || v.pInfo.rfid == null){
                    continue;
                }
                
                return v.pInfo.rfid;
            }
        }
        return null;
    }
}
