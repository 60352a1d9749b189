package se.jalrizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static se.jalrizo.mobile.AppHarness.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.KuixCanvas;

import dm80central.Dm80Central.Received;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.util.LogUtil;

/**
 * Logging in and out through the login page against the central stand-in: refused logins, the
 * update prompt, logout (also while the central is down) and the offline login on what an earlier
 * login stored, whose reports reach the central once it is back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    /**
     * Starts the central and the app once for all tests and saves the test phone with an empty
     * last setting.
     */
    @BeforeClass
    public static void firstRun() throws Exception {
        startCentral();
        startApp();
        saveSettings(PHONE, centralAddress(), "");
    }

    /**
     * Searches the whole event log. An entry written by an earlier test matches too, so only texts
     * that are new to the run prove anything.
     */
    static boolean logShows(String text) {
        return EventLog.getInstance().toString().indexOf(text) >= 0;
    }

    /**
     * The description is built once, so it shows the popup text from when the wait began.
     */
    static void waitForPopup(String text, long millis) throws Exception {
        waitFor("popup " + text + " (now " + popupText() + ")", () -> popupText().indexOf(text) >= 0, millis);
    }

    /**
     * The soft-left key after the Logout command, then a wait for the login page.
     */
    static void logOut() throws Exception {
        command(TmCmd.Logout);
        key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
        waitForPage("LoginPage");
    }

    /** The central got the logout and the phone closed the link. */
    static void loggedOut() throws Exception {
        // The central must receive the logout post within 15 s, and the phone's link must then
        // close.
        assertNotNull(central.takePost("MELogoutMessage", 15000));
        waitFor("the link to close", () -> !Dm80Handler.get().isConnected());
    }

    @Test
    public void t1_loginsTheCentralRefusesShowWhyAndStayOnTheLoginPage() throws Exception {
        login("anna", "anna321");
        waitForPopup(Texts.ALERT_ERROR_BAD_CREDENTIALS, 30000);
        assertEquals("LoginPage", pageName());
        assertFalse(Session.get().isLoggedIn());
        key(KuixCanvas.KUIX_KEY_FIRE);

        command(TmCmd.ShowSettings);
        saveSettings("0709999999", centralAddress(), "");
        login("anna", "anna123");
        waitForPopup(Texts.ALERT_ERROR_BAD_PHONE_NUMBER, 30000);
        assertEquals("LoginPage", pageName());
        assertTrue(central.loggedIn().isEmpty());
        key(KuixCanvas.KUIX_KEY_FIRE);
        command(TmCmd.ShowSettings);
        saveSettings(PHONE, centralAddress(), "");
    }

    @Test
    public void t2_anotherRequiredVersionPromptsForTheUpdateBeforeTheTeams() throws Exception {
        // The finally block resets the required version so that later logins are not prompted,
        // even if this test fails.
        central.setRequiredVersion("9.9", null);
        try {
            login("anna", "anna123");
            waitForPopup(Texts.ALERT_NEW_VERSION_AVAILABLE, 30000);
            assertEquals("LoginPage", pageName());
            // Soft left on the prompt goes on to the teams; the log must show that the app
            // requested the descriptor.
            key(KuixCanvas.KUIX_KEY_SOFT_LEFT);
            waitForPage("TeamPage");
            assertTrue(logShows("Requesting URL:http://127.0.0.1:8080/TmMobile.jad"));
        } finally {
            central.setRequiredVersion(null, null);
        }
        // Cancel on the team page returns to the login page, which must log the user out at the
        // central.
        command(TmCmd.Cancel);
        waitForPage("LoginPage");
        loggedOut();
    }

    @Test
    public void t3_loginTeamSelectionAndLogout() throws Exception {
        login("anna", "anna123");
        waitForPage("TeamPage");
        assertTrue(screenText(), screenText().indexOf("Hemtjänst Norr") >= 0 && screenText().indexOf("Hemtjänst Söder") >= 0);
        // Exactly one session is open at the central.
        assertEquals(1, central.loggedIn().size());
        command(TmCmd.SelectTeam);
        waitForPage("PlannedVisitsPage");
        assertTrue(screenText(), screenText().indexOf("Morgonbesök") >= 0);

        logOut();
        loggedOut();
        assertFalse(Session.get().isLoggedIn());
        assertTrue(central.loggedIn().isEmpty());
    }

    @Test
    public void t4_aLogoutTheDownCentralNeverGotStillLetsTheNextLoginIn() throws Exception {
        login("anna", "anna123");
        waitForPage("TeamPage");
        // Downing the central drops the link, so the logout caused by Cancel cannot reach it.
        central.setDown(true);
        waitFor("the dropped link", () -> !Dm80Handler.get().isConnected());
        command(TmCmd.Cancel);
        waitForPage("LoginPage");
        // The logout is given up after the third refused connect.
        waitFor("the logout to be given up", () -> logShows("Failed to log out properly"), 45000);

        central.setDown(false);
        // With the central back, a fresh login must succeed despite the lost logout.
        login("anna", "anna123");
        waitForPage("TeamPage");
        command(TmCmd.Cancel);
        waitForPage("LoginPage");
        loggedOut();
    }

    @Test
    public void t5_offlineLoginShowsTheStoredUsersPlannedVisits() throws Exception {
        // Stays down into t6; the login must succeed from what earlier logins stored.
        central.setDown(true);
        login("anna", "anna123");
        waitFor("the offline login", () -> "PlannedVisitsPage".equals(pageName()), 45000);
        idle();
        String s = screenText();
        assertTrue(s, s.indexOf("Morgonbesök") >= 0 && s.indexOf("Lunchbesök") >= 0);
        assertTrue(Session.get().getSettings().isActionMode());
    }

    @Test
    public void t6_aVisitStartedOfflineIsReportedOnceTheCentralIsBack() throws Exception {
        // Continues t5's offline session. The visit is started while the central is down, so its
        // report is queued.
        command(TmCmd.ShowVisit);
        waitForPage("VisitPage");
        command(TmCmd.getActionString(TmCmd.StartVisit, "Confirmed"));
        central.setDown(false);
        // Allows 90 s because the phone first has to reconnect and log in again before the queued
        // report is sent.
        Received r = central.takePost("TaskMessage", 90000);
        assertNotNull(r);
        assertEquals("31", r.get("RegType"));
        assertEquals("V1001", r.get("VisitID"));
        assertEquals("the phone logged in on reconnecting", "anna", r.user);
        command(TmCmd.Back);
        waitForPage("PlannedVisitsPage");
        // The person register arrives after the reconnect, which the unplanned visit command
        // depends on.
        waitFor("the team's person register", () -> widget(TmCmd.NewUnplannedVisit) != null, 30000);
    }

    @Test
    public void t7_offlineLoginFailsForAnotherPasswordOrAUserNeverLoggedInHere() throws Exception {
        // Logs out t6's session first, so the login page is shown before the central goes down.
        logOut();
        loggedOut();
        central.setDown(true);
        // One pair is a stored user with a wrong password; the other is a user who never logged in
        // on this phone.
        String[][] refused = { { "anna", "anna321" }, { "bertil", "bertil123" } };
        for (int i = 0; i < refused.length; i++) {
            login(refused[i][0], refused[i][1]);
            waitForPopup(Texts.ALERT_ERROR_FAILED_LOGGING_IN, 45000);
            assertEquals("LoginPage", pageName());
            assertFalse(Session.get().isLoggedIn());
            // The event log mailed after a failed login names who tried.
            assertTrue(LogUtil.gatherLogData().indexOf("User: " + refused[i][0]) >= 0);
            // Dismisses the popup before the next attempt.
            key(KuixCanvas.KUIX_KEY_FIRE);
        }
    }

    @Test
    public void t8_theLoginAgainOnReconnectingKeptTheStoredSettingsForOfflineUse() throws Exception {
        // The central is still down from t7, so this login is offline and relies on the settings
        // stored at t6's reconnect.
        login("anna", "anna123");
        waitFor("the offline login", () -> "PlannedVisitsPage".equals(pageName()), 45000);
        idle();
        assertTrue(screenText(), screenText().indexOf("Lunchbesök") >= 0);
    }
}
