/*
 * A list row for one personnel activity, keyed by the activity's key. It shows the start time,
 * then a container with the bold name (or a not-available text) and the description when that is
 * non-empty. Focusing the row sends "PersonnelActivityItemFocus", which makes LimitedVisitListPage
 * remove the ShowVisit command.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.PersonnelActivity;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;

public class PersonnelActivityListItem extends ListItem {

    /**
     * Public so that LimitedVisitListPage.itemIndex can read it to find the row's data index.
     */
    public PersonnelActivity activity;

    public PersonnelActivityListItem(PersonnelActivity activity_) {
        super();
        this.setId(activity_.getKey());
        this.activity = activity_;

        Widget c = new Container("padding: 0 40 0 0", true);
        Text t = new Text();
        t.parseAuthorStyle("font-style: bold;");
        c.add(t);

        if (activity.name != null) { t.setText(activity.name); } else {
            t.setText(Texts.VALUE_NOT_AVAILABLE);
        }

        if (activity.description != null && activity.description.length() > 0) {
            TextArea ta = new TextArea();
            ta.setText(activity.description);
            c.add(ta);
        }

        setOnFocus(TmCmd.getActionString("PersonnelActivityItemFocus", activity.getKey()));

        // The time widget is added first, so it comes before the text container in the row.
        add(new DateTimeWidget(activity_.startTime));
        add(c);
    }
}
