/*
 * Start page listing planned visits, paged by LimitedVisitListPage using VisitHandler's
 * planned-visit vector. populateScreen adds some right commands only under conditions: platform
 * minimize support, alarm mode, and at least one stored person. onMessage opens finished visits or
 * monitored alarms and passes every other message to the base page.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;

public class PlannedVisitsPage extends LimitedVisitListPage {

    public static PlannedVisitsPage get() {
        return TmMIDlet.get().getPlannedVisitsPage();
    }

    protected void populateScreen(Screen screen) {
        super.populateScreen(screen);

        setTitle(Texts.TITLE_PLANNED_VISITS);

        // HideApplication is offered only where the MIDlet reports that minimizing is supported.
        if (TmMIDlet.get().isMinimizeSupported()) {
            addRightCommand(TmCmd.HideApplication);
        }

        // Monitored alarms are reachable only in alarm mode; onMessage below handles this command.
        if (Session.get().getSettings().isAlarmMode()) {
            addRightCommand(TmCmd.ShowMonitoredAlarms);
        }

        addBluetoothSearchCommands();

        addRightCommand(TmCmd.ShowCallPage);
        if (!TmMIDlet.get().getStorageFacade().getPersonInfoStorage().isEmpty()) {
            // We can only create unplanned visits if there exists some
            // persons to visit.
            addRightCommand(TmCmd.NewUnplannedVisit);
        }
        addRightCommand(TmCmd.ShowFinishedVisits);
        addRightCommand(TmCmd.Logout);
    }

    public boolean onMessage(Object message_, Object[] arguments_) {
        boolean stopPropagation = false;
        if (TmCmd.ShowFinishedVisits.equals(message_)) {
            // The blocking alert is shown and the canvas revalidated before the task is queued, so
            // the alert can appear while the worker later shows the finished-visits page.
            TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
            Kuix.getCanvas().revalidateAsSoonAsPossible();

            Worker.instance.pushTask(new TmWorkerTask() {
                 public boolean runProtected() {
                     FinishedVisitsPage.get().show();
                     return true;
                 }
             });

        } else if (TmCmd.ShowMonitoredAlarms.equals(message_)) {
            // Shown directly, without the loading alert and worker task used for finished visits.
            MonitoredAlarmsPage.get().show();
        } else {
            stopPropagation = super.onMessage(message_, arguments_);
        }
        return stopPropagation;
    }

    public String textWhenListIsEmpty() {
        return Texts.VALUE_NO_PLANNED_VISITS;
    }

    /**
     * Reads the current planned-visit vector on each call; index_ must lie in 0..dataSize()-1, or
     * Vector.elementAt throws.
     */
    protected Object data(int index_) {
        return VisitHandler.get().getPlannedVisits().elementAt(index_);
    }

    protected int dataSize() {
         return VisitHandler.get().getPlannedVisits().size();
    }

    /**
     * Gives -1 when the visit is not in the vector, as Vector.indexOf does.
     */
    protected int indexOfData(Object visit_) {
        return VisitHandler.get().getPlannedVisits().indexOf(visit_);
    }
}
