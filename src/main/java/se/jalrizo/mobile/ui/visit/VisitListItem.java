/*
 * A list row for one visit, keyed by the visit's key. It shows the start time, then a container
 * with the bold person name (or a not-available text) and the visit name when non-empty. Key info
 * is added too when the settings enable it and it is non-empty. Focus sends "VisitListItemFocus"
 * with the key, which LimitedVisitListPage stores as selectedId to find this row and enable
 * ShowVisit.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;

public class VisitListItem extends ListItem {
    /**
     * Public so LimitedVisitListPage can read the visit for ShowVisit and for finding the row's
     * data index.
     */
    public Visit visit;

    public VisitListItem(Visit visit_) {
        super();
        this.setId(visit_.getKey());
        this.visit = visit_;

        // A finished visit with an exception, or a started but unfinished one, gets the
        // "exception" style. For example, a visit that is started and not finished is styled,
        // while a finished one without an exception is not.
        if ((visit_.isFinished() && visit_.hasException()) || (visit_.isStarted() && !visit_.isFinished())) {
            setStyleClass("exception");
        }

        Widget c = new Container(true);
        Text t = new Text();
        t.parseAuthorStyle("font-style: bold;");
        c.add(t);

        String displayName = visit_.getPersonName();
        if (displayName != null) { t.setText(displayName); } else {
            t.setText(Texts.VALUE_NOT_AVAILABLE);
        }

        String visitName = visit_.getName();
        if (visitName != null && visitName.length() > 0) {
            TextArea ta = new TextArea();
            ta.setText(visit_.getName());
            c.add(ta);
        }
        String keyInfo = visit_.getKeyInfo();
        // The label and key info are joined with one space, for example the label followed by "
        // 12".
        if (Session.get().getSettings().showKeyNoInVisitList && keyInfo != null && keyInfo.length() > 0) {
            TextArea ta = new TextArea();
            ta.setText(new StringBuffer().append(Texts.LABEL_KEYINFO).append(" ").append(keyInfo).toString());
            c.add(ta);

        }
        setOnFocus(TmCmd.getActionString("VisitListItemFocus", visit_.getKey()));

        add(new DateTimeWidget(visit_.getStartTime()));
        add(c);
    }
}
