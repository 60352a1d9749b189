/*
 * Lets the user report why a visit was cancelled or missed. setVisit must be called before the
 * screen is populated, because populateScreen reads the visit's person and times. Two tabs each
 * hold a radio group built from VisitHandler's cancel or missed exception list. On
 * ReportException, the id selected on the current tab becomes the visit's exceptionGuid. The visit
 * is then reported, stored as finished, and the planned visits page is shown loading.
 */
package se.jalrizo.mobile.ui.visit;

import java.util.Vector;

import org.kalmeo.kuix.widget.RadioButton;
import org.kalmeo.kuix.widget.RadioGroup;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TabFolder;
import org.kalmeo.kuix.widget.TabItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm80.data.TesListItem;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.util.CalendarUtil;

public class VisitExceptionPage extends AbstractBasePage {
    Visit visit;
    TabFolder tabFolder;
    TabItem ceTab;
    TabItem meTab;

    public static VisitExceptionPage get() {
        return TmMIDlet.get().getVisitExceptionPage();
    }

    public void setVisit(Visit visit_) {
        this.visit = visit_;
    }

    protected void populateScreen(Screen screen_) {

        // visit.pInfo must be non-null here; a null name falls back to the generic exception
        // title.
        String personName = visit.pInfo.getName();
        if (personName == null) {
            setTitle(Texts.TITLE_VISIT_EXCEPTION);
        } else {
            setTitle(personName);
        }

        screen_.parseAuthorStyle("layout: borderlayout" );

        Widget patientContainer = new Widget("patientcontainer");
        patientContainer.parseAuthorStyle("layout-data: bld(north);layout: inlinelayout(false,left)");
        // The time span and visit name line is added only for visits with a start time; otherwise
        // the north container stays empty.
        if (visit.startTime != null) {
            StringBuffer sb = new StringBuffer(visit.getTimeSpan());
            sb.append(' ');
            sb.append(visit.name);

            patientContainer.add(newValueItem(sb.toString()));
        }

        screen_.add(patientContainer);

        tabFolder = new TabFolder();
        tabFolder.parseAuthorStyle("layout-data: bld(center)");
        screen_.add(tabFolder);

        // The canceled exceptions
        ceTab = new TabItem();
        ceTab.setLabel(Texts.TAB_CANCELED_EXCEPTIONS);
        tabFolder.addTabItem(ceTab);

        // getReasonId later looks this group up by its id, so the id must match the string used in
        // onMessage.
        RadioGroup cRadioGroup = getRadioGroup(VisitHandler.get().getVisitExceptionCancel(), "cancel_ex_rg");

        ScrollPane ceTabSp = new ScrollPane();
        ceTab.add(ceTabSp);
        ceTabSp.add(cRadioGroup);

        // The missed exceptions
        meTab = new TabItem();
        meTab.setLabel(Texts.TAB_MISSED_REASONS);
        tabFolder.addTabItem(meTab);

        RadioGroup mRadioGroup = getRadioGroup(VisitHandler.get().getVisitExceptionMissed(), "missed_ex_rg");

        ScrollPane meTabSp = new ScrollPane();
        meTabSp.setUseMarkers(false);
        meTab.add(meTabSp);
        meTabSp.add(mRadioGroup);

        addLeftCommand(TmCmd.ReportException);
        addRightCommand(TmCmd.Back);

    }

    /**
     * Builds one radio button per TesListItem in exs_, using itemId as both the widget id and the
     * value and itemText as the label; an empty vector gives an empty group.
     */
    private RadioGroup getRadioGroup(Vector exs_, String groupId_) {
        RadioGroup rg = new RadioGroup();
        rg.setId(groupId_);
        for (int i=0; i < exs_.size(); i++) {
            RadioButton rb = new RadioButton();
            rg.add(rb);
            TesListItem li = (TesListItem) exs_.elementAt(i);
            rb.add(new Text().setText(li.itemText));
            rb.setId(li.itemId);
            rb.setValue(li.itemId);

            // Only the first button of each group requests focus.
            if (i == 0) rb.requestFocus();
        }
        return rg;
    }

    /**
     * Returns the selected button's id, which equals the exception item's itemId, or null when the
     * group is not on the screen or nothing is selected.
     */
    private String getReasonId(String groupId_) {
        RadioGroup rg = ((RadioGroup)screen.getWidget(groupId_));
        if (rg == null) return null;
        Widget selRb = rg.getSelectedRadioButton();
        return selRb != null ? selRb.getId() : null;
    }

    public boolean onMessage(Object message_, final Object[] arguments_) {
        boolean stopPropagation = false;
        if (TmCmd.ReportException.equals(message_)) {
            // Only the current tab's selection counts; a choice left on the other tab is ignored.
            this.visit.exceptionGuid = tabFolder.getCurrentTabItem() == ceTab ? getReasonId("cancel_ex_rg") : getReasonId("missed_ex_rg");
            // When no reason is selected, nothing is reported or stored, but exceptionGuid has
            // already been overwritten with null.
            if (visit.exceptionGuid == null) {
                TmAlerts.alert(Texts.ALERT_CHOOSE_REASON);
                return stopPropagation;
            }
            if (visit.started) {
                // The end time is set before either report is made.
                visit.endTime = CalendarUtil.getTime();
                // Report the visit as stopped and then its exception.
                VisitHandler.get().reportVisit(visit, Visit.STATUS_SERVICED);
                VisitHandler.get().reportVisit(visit, Visit.STATUS_FINISHED);
            } else {
                // A visit never started is reported as finished only when hasException holds, and
                // its performed services are cleared either way.
                if (visit.hasException()) {
                    VisitHandler.get().reportVisit(visit, Visit.STATUS_FINISHED);
                }
                visit.performedServices.removeAllElements();
            }

            // Every path that gets past the reason check stores the visit as finished, whether or
            // not it was started.
            VisitHandler.get().storeFinishedVisit(visit);

            PlannedVisitsPage.get().showLoading();
        } else {
            stopPropagation = super.onMessage(message_, arguments_);
        }
        return stopPropagation;
    }
}
