package se.jalrizo.mobile.lock;

import static org.junit.Assert.*;
import static se.jalrizo.mobile.AppHarness.*;

import org.junit.Test;

import se.jalrizo.mobile.TmCmd;

/**
 * Settings are typed on the worker thread, then saved through the app's command.
 */
public class PhoniroTest {

    /** The lock licence key on the settings page: too short is refused at once, a full one by the licence server. */
    @Test
    public void licenceRegistrationIsRefused() throws Exception {
        startApp();
        waitForPage("SettingsPage");
        onWorker(() -> {
            setText("phone_tf", PHONE);
            setText("srv_tf", "127.0.0.1:1");
            setText("srv2_tf", "127.0.0.1:2");
            setText("phonirolickey_tf", "ABCD1234");
        });
        command(TmCmd.SaveSettings);
        // The length check answers at once, with no wait, and the page stays.
        assertTrue(popupText(), popupText().contains("The license key must have 16 characters."));
        assertEquals("SettingsPage", pageName());

        // Sixteen characters pass the local check. The refusal then comes after the page has moved
        // on.
        onWorker(() -> setText("phonirolickey_tf", "ABCD1234EFGH5678"));
        command(TmCmd.SaveSettings);
        waitForPage("LoginPage");
        waitFor("the refusal", () -> popupText().contains("Invalid license key."));
        // A refused key leaves registration off.
        assertFalse(PhoniroHandler.get().isRegistered());
    }
}
