/*
 * One row in an alarm list. It shows the registration time beside a bold alarm name and, when
 * present, the alarm type description. The row's id and its focus action both carry alarmNr, and
 * AbstractAlarmListPage uses that to find the row again.
 */
package se.jalrizo.mobile.ui.alarm;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;

public class AlarmListItem extends ListItem {
    
    public Alarm alarmInfo;
    
    public AlarmListItem(Alarm _alarmInfo) {
        setStyleClass("timed");
        alarmInfo = _alarmInfo;
        // An alarm whose visit has started but whose status is not "Completed" gets the
        // "exception" style instead of "timed".
        if (alarmInfo.isVisitStarted() && ! "Completed".equals(alarmInfo.status)) {
            setStyleClass("exception");
        }

        this.setId(alarmInfo.alarmNr);
        
        Widget timeContainer = new DateTimeWidget(alarmInfo.timeRegistered);
        Widget contentContainer = new Container(true);
        Text itemHeader = new Text().setText(alarmInfo.getName());
        itemHeader.parseAuthorStyle("font-style: bold;");
        contentContainer.add(itemHeader);
        if (alarmInfo.alarmTypeDescription != null && alarmInfo.alarmTypeDescription.length() > 0) {
            Widget itemDescription = new Text().setText(alarmInfo.alarmTypeDescription);
            contentContainer.add(itemDescription);
        }
        
        this.add(timeContainer);
        this.add(contentContainer);
        
        // Focusing sends "AlarmListItemFocus" with alarmNr, which the list page stores as the
        // selected id.
        this.setOnFocus(TmCmd.getActionString("AlarmListItemFocus", alarmInfo.alarmNr));
    }
}
