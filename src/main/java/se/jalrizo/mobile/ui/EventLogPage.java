/*
 * Shows the event log as one scroll pane of text areas, in the order getEntryStringsReversed
 * returns, with a Back command. The entries are read when the screen is built, so later log lines
 * appear only after a rebuild.
 */
package se.jalrizo.mobile.ui;

import java.util.Vector;

import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TextArea;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;

public class EventLogPage extends AbstractBasePage {
	public static EventLogPage get() {
		return TmMIDlet.get().getEventLogPage();
	}
	
    @Override
    public void populateScreen(Screen s) {
        this.setTitle("Event Log");
        
        // A one-cell grid lets the scroll pane fill the screen.
        s.parseAuthorStyle("layout: gridlayout(1,1);");
        
        ScrollPane scrollPane = new ScrollPane();
        s.add(scrollPane);

        Vector entries = EventLog.getInstance().getEntryStringsReversed();
        for (int i = 0; i < entries.size(); i++) {
            TextArea entryTextArea = new TextArea();
            String entryText = (String)entries.elementAt(i);
            entryTextArea.setText(entryText);
            scrollPane.add(entryTextArea);
        }
        
        addRightCommand(TmCmd.Back);
    }
}
