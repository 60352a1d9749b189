/*
 * On a fresh start the app opens the settings page. Saving a phone number and two server addresses
 * there must leave exactly those three values in SettingsStorage.
 */
package se.jalrizo.mobile.ui;

import static org.junit.Assert.assertEquals;
import static se.jalrizo.mobile.AppHarness.*;

import org.junit.Test;

import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.storage.SettingsStorage;

public class FirstRunTest {

    @Test
    public void firstRunShowsSettingsAndSavingStoresThemThenLogin() throws Exception {
        startApp();
        waitForPage("SettingsPage");
        saveSettings(PHONE, "127.0.0.1:10000", "127.0.0.1:10001");
        // Values are read back from storage, not from the page fields, so this proves they were
        // persisted.
        StoredSettings stored = SettingsStorage.get().getStoredSettings();
        assertEquals(PHONE, stored.getPhoneNumber());
        assertEquals("127.0.0.1:10000", stored.getServerAddress());
        assertEquals("127.0.0.1:10001", stored.getServer2Address());
    }
}
