/*
 * Shows the stored visits as a paged visit list: the base list page calls data, dataSize and
 * indexOfData to build and scroll its rows. Each of these reads
 * VisitHandler.get().getStoredVisits() at the time of the call.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.widget.Screen;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.ui.Texts;

public class FinishedVisitsPage extends LimitedVisitListPage {

    public static FinishedVisitsPage get() {
        return TmMIDlet.get().getFinishedVisitsPage();
    }

    public void populateScreen(Screen screen) {
        super.populateScreen(screen);
        setTitle(Texts.TITLE_FINISHED_VISITS);
        // Back is the only command this page adds.
        addRightCommand(TmCmd.Back);
    }

    public String textWhenListIsEmpty() {
        return Texts.VALUE_NO_FINISHED_VISITS;
    }

    protected Object data(int index_) {
        return VisitHandler.get().getStoredVisits().elementAt(index_);
    }

    protected int dataSize() {
         return VisitHandler.get().getStoredVisits().size();
    }

    protected int indexOfData(Object visit_) {
        return VisitHandler.get().getStoredVisits().indexOf(visit_);
    }
}
