/*
 * Tests the title-bar keys, menus and helper pages reachable before login, in one app started once
 * with settings saved. A test may end on another page or with an alert up; the @After hook hides
 * the alert and steps Back to the login page. That way each test starts from the login page
 * whatever ran before. Dialling is seen from outside: MicroEmulator reports each platformRequest
 * URL as a message, which the listener adds to requested.
 */
package se.jalrizo.mobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.jalrizo.mobile.AppHarness.*;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.widget.Button;
import org.kalmeo.kuix.widget.Menu;
import org.kalmeo.kuix.widget.MenuItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;
import org.microemu.app.ui.Message;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.storage.SettingsStorage;

/** The tools of the start pages (title-bar keys and menus), with the settings saved and no one logged in. */
public class PageToolsTest {

    /** What the MIDlet handed to platformRequest: MicroEmulator reports each URL as a message. */
    static final List<String> requested = new CopyOnWriteArrayList<String>();

    /**
     * Keeps the text after the first "URL: ", so a message ending "URL: tel:0703" adds "tel:0703".
     * SessionToolsTest registers the same listener.
     */
    static void listenForPlatformRequests() {
        Message.addListener((level, title, text, t) -> {
            // The check is > 0, so a message must have at least one character before "URL: " to
            // count.
            if (text != null && text.indexOf("URL: ") > 0) {
                requested.add(text.substring(text.indexOf("URL: ") + 5));
            }
        });
    }

    static void waitForRequest(String url) throws InterruptedException {
        // The failure message carries the URLs seen so far, to show what came instead.
        waitFor("platformRequest " + url + " (seen " + requested + ")", () -> requested.contains(url));
    }

    @BeforeClass
    public static void start() throws Exception {
        listenForPlatformRequests();
        startCentral();
        startApp();
        saveSettings(PHONE, centralAddress(), "127.0.0.1:1");
    }

    @After
    public void backToTheLoginPage() throws Exception {
        // An alert left by a test is hidden on the app's worker before the page is checked.
        onWorker(TmAlerts::hideCurrentAlert);
        if (!"LoginPage".equals(pageName())) {
            command(TmCmd.Back);
        }
        waitForPage("LoginPage");
    }

    @Test
    public void aboutFromTheLoginMenuShowsTheVersion() throws Exception {
        // The right soft key opens the login menu of three items; two downs reach About and fire
        // opens it.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        assertEquals("Settings\nExit\nAbout\n", popupText());
        key(KuixCanvas.KUIX_KEY_DOWN);
        key(KuixCanvas.KUIX_KEY_DOWN);
        key(KuixCanvas.KUIX_KEY_FIRE);
        assertEquals("Version 1.0.0\n", popupText());
        // The right soft key closes the About popup, leaving no popup.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        assertEquals(0, popupCount());
    }

    @Test
    public void eventLogPageListsTheLast50EntriesNewestFirst() throws Exception {
        // Sixty entries force a cut-off. Opening the page logs "Showing EventLogPage" as the
        // newest entry, so the 50 shown are that line plus entries 60 down to 12.
        for (int i = 1; i <= 60; i++) {
            EventLog.add("entry " + i);
        }
        longKey(KuixCanvas.KUIX_KEY_0 << 8);
        waitForPage("EventLogPage");
        Vector shown = new Vector();
        collectTextAreas(Kuix.getCanvas().getDesktop().getCurrentScreen(), shown);
        assertEquals(50, shown.size());
        assertTrue(shown.elementAt(0).toString().endsWith(": Showing EventLogPage"));
        assertTrue(shown.elementAt(1).toString().endsWith(": entry 60"));
        assertTrue(shown.elementAt(49).toString().endsWith(": entry 12"));
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        waitForPage("LoginPage");
    }

    /**
     * Walks depth first through first-child and next-sibling links, so texts are collected in
     * screen order.
     */
    private static void collectTextAreas(Widget w, Vector into) {
        if (w instanceof TextArea) {
            into.addElement(((TextArea) w).getText());
        }
        for (Widget c = w.getChild(); c != null; c = c.next) {
            collectTextAreas(c, into);
        }
    }

    @Test
    public void callPageDialsTheTypedNumber() throws Exception {
        longKey(KuixCanvas.KUIX_KEY_0);
        waitForPage("CallPage");
        // setText runs on the worker, where the app handles its own UI changes.
        onWorker(() -> setText("phone_tf", "0702345678"));
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        waitForRequest("tel:0702345678");
    }

    @Test
    public void phoneLinksDialTheDigitsBeforeTheFirstOtherCharacter() throws Exception {
        // The string is split at the comma into two links. The first begins with digits, so its
        // number is 08, 123, 45 and 6 joined as 08123456, cut at "(home)".
        Widget[] links = UiUtil.getPhoneNumberWidgets("08-123 45/6 (home),mobile 070", true);
        assertEquals(2, links.length);
        onWorker(() -> links[0].processActionEvent());
        waitForRequest("tel:08123456");
        assertTrue(links[0] instanceof Button);
        assertEquals("link", links[0].getStyleClasses()[0]);
        // No leading digit: a button without the link style (and without a call action).
        assertNull(links[1].getStyleClasses());
        assertEquals("mobile 070", ((Text) links[1].getChild()).getText());
        // With false, even a leading-digit number comes back as plain Text rather than a link.
        assertTrue(UiUtil.getPhoneNumberWidgets("08-1", false)[0] instanceof Text);
        // Several arguments, as the lock and tag popups send them: the handler takes the first.
        command(TmCmd.getActionString(TmCmd.Call, new String[] {"0703", "STT-LOCK"}));
        waitForRequest("tel:0703");
    }

    @Test
    public void commandMenusOfAPage() throws Exception {
        // The call page starts with a right menu holding only Back, acting on it directly.
        longKey(KuixCanvas.KUIX_KEY_0);
        waitForPage("CallPage");
        onWorker(() -> {
            AbstractBasePage page = page();
            Screen s = Kuix.getCanvas().getDesktop().getCurrentScreen();
            Menu right = s.getSecondMenu();
            assertEquals("Back", ((Text) right.getChild()).getText());
            assertEquals(TmCmd.Back, right.getOnAction());
            // ShowCallPage twice and Back again add nothing new, so the menu ends with three
            // commands: Back, ShowCallPage and RejectAlarm. Once it holds more than one, it shows
            // CMD_MORE with no direct action and lists them in a popup in add order. RejectAlarm's
            // item carries the "red" style.
            page.addRightCommand(TmCmd.ShowCallPage);
            page.addRightCommand(TmCmd.ShowCallPage);
            page.addRightCommand(TmCmd.Back);
            page.addRightCommand(TmCmd.RejectAlarm);
            assertEquals(Texts.CMD_MORE, ((Text) right.getChild()).getText());
            assertNull(right.getOnAction());
            StringBuffer items = new StringBuffer();
            for (Widget w = right.getPopup().getChild(); w != null; w = w.next) {
                items.append(((Text) w.getChild()).getText()).append('|').append(((MenuItem) w).getOnAction())
                        .append('|').append(w.getStyleClasses() == null ? "" : w.getStyleClasses()[0]).append(';');
            }
            assertEquals("Back|" + TmCmd.Back + "|;" + Texts.CMD_SHOW_CALL_PAGE + "|" + TmCmd.ShowCallPage + "|;"
                    + Texts.CMD_REJECT_ALARM + "|" + TmCmd.RejectAlarm + "|red;", items.toString());
            // Removing Call, the left soft key's command here, hides the first menu.
            page.removeCommand(TmCmd.Call);
            assertFalse(s.getFirstMenu().isVisible());
        });
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        assertEquals("Back\n" + Texts.CMD_SHOW_CALL_PAGE + "\n" + Texts.CMD_REJECT_ALARM + "\n", popupText());
        // Fire picks the first popup item, Back, which returns to the login page.
        key(KuixCanvas.KUIX_KEY_FIRE);
        waitForPage("LoginPage");
    }

    @Test
    public void settingsRightKeyCyclesTheTestServersWithoutSavingThem() throws Exception {
        command(TmCmd.ShowSettings);
        waitForPage("SettingsPage");
        // The server field starts at the saved central address.
        String saved = centralAddress();
        assertEquals(saved, text("srv_tf"));
        // Each long right press on the server field steps to the next test server; after the
        // fourth the cycle wraps, so the fifth press gives the first again.
        String[] cycle = {"203.0.113.10:10000", "203.0.113.10:10001", "203.0.113.20:10000", "127.0.0.1:10000",
            "203.0.113.10:10000"};
        for (String expected : cycle) {
            longKey(KuixCanvas.KUIX_KEY_RIGHT);
            assertEquals(expected, text("srv_tf"));
        }
        onWorker(() -> setText("phone_tf", ""));
        key(KuixCanvas.KUIX_KEY_DOWN);
        longKey(KuixCanvas.KUIX_KEY_RIGHT);
        assertEquals("127.0.0.1:1", text("srv2_tf"));
        assertEquals("", text("phone_tf"));
        key(KuixCanvas.KUIX_KEY_DOWN);
        // On the phone field the press puts PHONE back, while the server field keeps its cycled
        // value.
        longKey(KuixCanvas.KUIX_KEY_RIGHT);
        assertEquals(PHONE, text("phone_tf"));
        assertEquals("203.0.113.10:10000", text("srv_tf"));
        // Leaving with the right soft key does not save, so storage still holds the central
        // address read at the start.
        key(KuixCanvas.KUIX_KEY_SOFT_RIGHT);
        waitForPage("LoginPage");
        assertEquals(saved, SettingsStorage.get().getStoredSettings().getServerAddress());
    }

    private static String text(String id) {
        return ((org.kalmeo.kuix.widget.TextWidget) widget(id)).getText();
    }
}
