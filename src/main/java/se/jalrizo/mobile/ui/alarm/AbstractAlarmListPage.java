/*
 * Base for alarm list screens. Subclasses fill the ALARM_LIST list and supply a widget for when it
 * stays empty. Focusing an item records its id and adds the ShowAlarmInfo left command. That
 * command then looks the item up by that id and asks AlarmPage to load and show its alarm, so a
 * focus message must come first.
 */
package se.jalrizo.mobile.ui.alarm;

import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.ui.AbstractBasePage;

public abstract class AbstractAlarmListPage extends AbstractBasePage {
    static final int MAX_STORED_ALARMS = 10;

    AlarmListItem selectedItem;
    private String selectedId;
    private AlarmPage alarmPage;

    public AbstractAlarmListPage (AlarmPage alarmPage) {
        super();
        this.alarmPage = alarmPage;
    }

    public void setSelectedItem (AlarmListItem item) {
        selectedItem = item;
    }

    /**
     * Reuses the list already on the screen under ALARM_LIST. Otherwise it returns a new,
     * unattached list, so each call before populateScreen adds one gives a different instance.
     */
    public org.kalmeo.kuix.widget.List getAlarmList () {
        Widget widget = screen.getWidget("ALARM_LIST");
        if (widget instanceof org.kalmeo.kuix.widget.List) {
            return (org.kalmeo.kuix.widget.List) widget;
        }
        else {
            org.kalmeo.kuix.widget.List newList = new org.kalmeo.kuix.widget.List();
            newList.setId("ALARM_LIST");
            return newList;
        }
    }

    public AlarmListItem getFirstAlarm () {
        Widget widget = getAlarmList().getChild();
        // A TextArea first child yields null, and so does no child at all. Any other child is cast
        // to AlarmListItem.
        return widget instanceof TextArea ? null : (AlarmListItem) widget;
    }

    public void populateScreen (Screen screen) {
        screen.setStyleClass("alarmlist");
        ScrollPane scrolling = new ScrollPane();
        scrolling.setUseMarkers(false);
        scrolling.setShowScrollBar(false);
        screen.add(scrolling);

        org.kalmeo.kuix.widget.List alarmList = getAlarmList();
        scrolling.add(alarmList);
        populateAlarmList(alarmList);

        // Was the list empty?
        if (alarmList.getChild() == null) {
        	alarmList.add(getNoAlarmsIndicator());
        }
    }

    abstract void populateAlarmList (org.kalmeo.kuix.widget.List alarmList);
    
    abstract Widget getNoAlarmsIndicator () ;

    public boolean onMessage (Object command, Object[] arguments) {
        if (TmCmd.ShowAlarmInfo.equals(command)) {
            // When no widget matches the recorded id, nothing is selected or shown.
            AlarmListItem item = (AlarmListItem) screen.getWidget(selectedId);
            if (item != null) {
                setSelectedItem(item);
                alarmPage.loadAndShowAlarm(item.alarmInfo);
            }
            return false;
        }
        else if ("AlarmListItemFocus".equals(command)) {
            // The id comes from the focus action of AlarmListItem, which is its alarmNr.
            selectedId = arguments[0].toString();
            addLeftCommand(TmCmd.ShowAlarmInfo);
            return false;
        }

        return super.onMessage(command, arguments);
    }

    protected void disposeScreen () {
        // Drops the selected item reference along with the screen.
        selectedItem = null;
        super.disposeScreen();
    }
}
