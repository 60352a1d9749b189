/*
 * One session as anna, run in name order: t1 logs in and reaches the planned visits, t2 hides the
 * app from there, and t3 opens a visit from the same list. t1 tees System.out into a buffer to
 * catch what extra debugging prints. Dialling is seen through the platformRequest listener shared
 * with PageToolsTest.
 */
package se.jalrizo.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.jalrizo.mobile.AppHarness.*;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.Button;
import org.kalmeo.kuix.widget.MenuItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;

/** The tools used while logged in (anna, visits): extra debugging, hiding the application, phone links. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionToolsTest {

    @BeforeClass
    public static void start() throws Exception {
        PageToolsTest.listenForPlatformRequests();
        startCentral();
        startApp();
        saveSettings(PHONE, centralAddress(), "127.0.0.1:1");
    }

    @Test
    public void t1_extraDebuggingPrintsWhatTheCentralSends() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Each byte goes both to the buffer and to the original stream, with auto-flush; the
        // finally block puts the original stream back even if an assert fails.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                printed.write(b);
                out.write(b);
            }
        }, true));
        try {
            login("anna", "anna123");
            waitForPage("TeamPage");
            // Before the switch, nothing from the login reply may have been dumped.
            assertTrue(printed.toString().indexOf("Uncompressed stream data:") < 0);
            // The long key press switches on extra logging; its confirmation alert must show, and
            // the right soft key closes it.
            longKey(KuixCanvas.KUIX_KEY_0 << 5);
            assertEquals(Texts.ALERT_EXTRA_LOGGING_ENABLED + "\n", popupText());
            key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
            command(TmCmd.SelectTeam);
            waitForPage("PlannedVisitsPage");
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        int at = text.indexOf("Uncompressed stream data:");
        // After the switch, selecting the team must dump its reply: the marker line must be
        // present with "Morgonbesök" somewhere after it.
        assertTrue(text, at >= 0 && text.indexOf("Morgonbesök", at) > 0);
    }

    @Test
    public void t2_hideApplicationFromThePlannedVisits() throws Exception {
        assertEquals("PlannedVisitsPage", pageName());
        assertTrue(widget(TmCmd.HideApplication) instanceof MenuItem);
        command(TmCmd.HideApplication);
        // The newest event log entry must be the hide message, while the app stays on the same
        // page.
        String last = EventLog.getInstance().getEntryStringsReversed().firstElement().toString();
        assertTrue(last, last.endsWith(": Hiding the application."));
        assertEquals("PlannedVisitsPage", pageName());
    }

    @Test
    public void t3_phoneLinkOnAVisitDials() throws Exception {
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        // A one-element array lets the lambda run on the worker hand its result back.
        Button[] link = new Button[1];
        onWorker(() -> link[0] = findLink(Kuix.getCanvas().getDesktop().getCurrentScreen(), "08-123456"));
        onWorker(() -> link[0].processActionEvent());
        PageToolsTest.waitForRequest("tel:08123456");
    }

    /**
     * Depth-first search for a Button whose Text child equals the label; returns null if none is
     * found.
     */
    private static Button findLink(Widget w, String label) {
        if (w instanceof Button && w.getChild() instanceof Text && label.equals(((Text) w.getChild()).getText())) {
            return (Button) w;
        }
        for (Widget c = w.getChild(); c != null; c = c.next) {
            Button found = findLink(c, label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
