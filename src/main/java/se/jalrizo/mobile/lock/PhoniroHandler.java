/*
 * Wraps the Phoniro Controller for the app, forwarding register, login, lock, unlock, search and
 * UI-lock calls, and receives the controller's results as event callbacks. When the Controller
 * cannot be created, for instance when the Bluetooth classes are missing, ctrl stays null and each
 * call that needs it returns early or reports false. Completion and error events are handled on
 * the Kuix worker. Completions update the logged-in flag, the event log and the list of found
 * locks, and errors are turned into alert texts. Lock and unlock look up the person's lock id from
 * stored person info by key.
 */
package se.jalrizo.mobile.lock;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.LocalDevice;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.util.worker.Worker;

import se.phoniro.phone.Controller;
import se.phoniro.phone.Event;
import se.phoniro.phone.EventHandler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.dm80.data.PersonInfo;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.VisitWithLockPopup;
import se.jalrizo.mobile.util.Base64;

public class PhoniroHandler implements EventHandler {
    /**
     * Null when construction failed, and every method that uses it checks this first.
     */
    private Controller ctrl;
    /**
     * Set only by a completion event with code 11 and cleared by logout. isLoggedIn() also
     * requires the controller to be registered.
     */
    private boolean isLoggedIn = false;

    public static PhoniroHandler get() {
        return TmMIDlet.get().getPhoniroHandler();
    }

    /**
     * Holds the messages of code 12 events gathered since the last search(), which a code 13 event
     * turns into the popup list.
     */
    private Vector foundLocks = new Vector();

    public PhoniroHandler() {
        try {
            ctrl = new Controller();
            ctrl.setEventHandler(this);

            EventLog.add("BT-name: " + getBluetoothName());
        } catch (NoClassDefFoundError error) {
            EventLog.addError("Failed loading Phoniro, no bluetooth detected: ", error);
        } catch (Exception e) {
            EventLog.addError("Failed loading Phoniro.", e);
        }
    }

    public boolean isRegistered() {
        // The controller answers isRegistered, and this handler keeps no copy of it.
        if (ctrl == null) { return false; }

        return ctrl.isRegistered();
    }

    public boolean isLoggedIn() {
        if (ctrl == null) { return false; }

        return (ctrl.isRegistered() && isLoggedIn);
    }

    public void register(final String license, final String doctorName) {
        if (ctrl == null) { return; }

        try {
            EventLog.add("Phoniro: Registering...");
            StoredSettings settings = SettingsStorage.get().getStoredSettings();
            // Registration sends the license with this phone's Bluetooth friendly name and the
            // phone number from stored settings. Success arrives later as a code 10 completion.
            ctrl.register(license, getBluetoothName(), settings.getPhoneNumber());
        } catch (Exception e) {
            EventLog.addError("Failed to register.", e);
        }
    }

    public void login(User user) {
        if (ctrl == null) { return; }

        try {
            EventLog.add("Phoniro: Logging in...");
            // The password is passed as Base64 of its bytes in the platform's default encoding.
            ctrl.login(user.name, Base64.encode(user.password.getBytes()));
        } catch (Exception e) {
            EventLog.addError("Failed to login.", e);
        }
    }

    public void unlock(String personKey) {
        if (ctrl == null) { return; }

        try {
            // The lock is addressed by the id stored in the person's info, so a person without
            // stored info cannot be unlocked and only a log line is written.
            PersonInfo info = TmMIDlet.get().getStorageFacade().getPersonInfoStorage().findPersonInfoByKey(personKey);
            if (info == null) {
                EventLog.add("Failed to unlock, no person info for: " + personKey);
                return;
            }

            EventLog.add("Phoniro: Unlocking " + info.id);

            ctrl.unlock(info.id);
        } catch (Exception e) {
            EventLog.addError("Failed to unlock", e);
        }
    }

    public void lock(String personKey) {
        if (ctrl == null) { return; }

        try {
            PersonInfo info = TmMIDlet.get().getStorageFacade().getPersonInfoStorage().findPersonInfoByKey(personKey);
            if (info == null) {
                EventLog.add("Failed to lock, no person info for: " + personKey);
                return;
            }

            EventLog.add("Phoniro: Locking " + info.id);

            ctrl.lock(info.id);
        } catch (Exception e) {
            EventLog.addError("Failed to lock", e);
        }
    }

    public void search() {
        if (ctrl == null) { return; }

        try {
            EventLog.add("Phoniro: Searching");
            // Clearing here keeps locks from an earlier search out of the popup shown on
            // completion.
            foundLocks.removeAllElements();
            ctrl.searchForLocks();
        } catch (Exception e) {
            EventLog.addError("Failed searching", e);
        }
    }

    public void logout() {
        if (ctrl == null) { return; }

        // The controller's key data is updated only when this handler believed it was logged in,
        // so a second logout does nothing.
        if (isLoggedIn) {
            isLoggedIn = false;
            ctrl.updateKeyData();
        }
    }

    public static Text getPoweredByPhoniroLabel() {
        Text label = new Text();
        label.setText("Powered by Phoniro.");

        return label;
    }

    public void onComplete(final Event event) {
        // Events are processed on the Kuix worker, so the login flag changes and found-lock
        // additions happen there rather than on the controller's thread.
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {

                // Codes 1, 2, 3 and 10 only write log lines, 11 marks the login, and any other
                // unlisted code is logged by number.
                if (event.getCode() == 11) {
                    isLoggedIn = true;
                } else if (event.getCode() == 2) {
                    EventLog.add("Lock completed.");
                } else if (event.getCode() == 10) {
                    EventLog.add("Phoniro license was registered successfully.");
                } else if (event.getCode() == 1) {
                    EventLog.add("Unlock completed.");
                } else if (event.getCode() == 3) {
                    EventLog.add("Phoniro background update completed.");
                } else if (event.getCode() == 13) {
                    // Show found locks popup
                    Vector persons = new Vector();
                    // Only String messages whose id matches stored person info appear, and
                    // unmatched lock ids are dropped without a log line.
                    Enumeration lockIds = foundLocks.elements();
                    while (lockIds.hasMoreElements()) {
                        Object lockId = lockIds.nextElement();
                        if (lockId instanceof String) {
                            PersonInfo person = TmMIDlet.get().getStorageFacade().getPersonInfoStorage().findPersonInfoById((String)lockId);
                            if (person != null) {
                                persons.addElement(person);
                            }
                        }
                    }

                    // For example, found ids A and B where only A has person info give a popup
                    // with one person.
                    VisitWithLockPopup.show(persons, "PHONIRO-LOCK");
                } else if (event.getCode() == 12) {
                    EventLog.add("Found lock: " + event.getMsg());
                    // Each found lock is logged and kept in arrival order, and duplicates are not
                    // filtered.
                    foundLocks.addElement(event.getMsg());
                } else {
                    EventLog.add("Phoniro: " + event.getCode());
                }

                return true;
            }
        });
    }

    public void onError(final Event event) {
        // Known codes pick an alert text. Code -11 and unknown codes are only logged, leaving msg
        // null so no alert is shown.
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                String msg = null;
                if (event.getCode() == -15) {
                    msg = Texts.ALERT_ERROR_PHONIRO_UNREGISTERED;
                } else if (event.getCode() == -16) {
                    msg = Texts.ALERT_ERROR_INVALID_LICENSE_KEY;
                } else if (event.getCode() == -17) {
                    msg = Texts.ALERT_ERROR_LICENSE_KEY_ALREADY_INUSE;
                } else if (event.getCode() == -7) {
                    msg = Texts.ALERT_ERROR_NOT_AUTHORIZED;
                } else if (event.getCode() == -1) {
                    msg = Texts.ALERT_ERROR_FAILED_CONNECTING_TO_LOCK;
                } else if (event.getCode() == -18) {
                    msg = Texts.ALERT_ERROR_PHONE_MEMORY_CORRUPT;
                } else if (event.getCode() == -20) {
                    msg = Texts.ALERT_ERROR_LOCK_NOT_FOUND_IN_REGISTRY;
                } else if (event.getCode() == -12) {
                    msg = Texts.ALERT_ERROR_NOT_LOGGED_IN_TO_LOCK_SYSTEM;
                } else if (event.getCode() == -8) {
                    msg = Texts.ALERT_ERROR_LOCK_COMMUNICATION_FAILURE;
                } else if (event.getCode() == -4) {
                    msg = Texts.ALERT_ERROR_LOCK_CENTRAL_UNAVAILABLE;
                } else if (event.getCode() == -5) {
                    msg = Texts.ALERT_ERROR_PHONE_WAS_NOT_FOUND_IN_LOCK_REGISTRY;
                } else if (event.getCode() == -11) {
                    EventLog.add(Texts.ALERT_ERROR_FAILED_LOGGING_IN_TO_LOCK_CENTRAL);
                } else if (event.getCode() == -6) {
                    msg = Texts.ALERT_ERROR_LOCK_TIMEOUT;
                } else if (event.getCode() == -9) {
                    msg = Texts.ALERT_ERROR_LOCK_ACCESS_REVOKED;
                } else if (event.getCode() == -2) {
                    msg = Texts.ALERT_ERROR_UKNOWN_LOCK_ERROR;
                } else {
                    EventLog.add("PhoniroError: " + event.getCode());
                }

                if (msg != null) {
                    TmAlerts.alertError(msg);
                    // Requests a canvas relayout after the alert is added.
                    Kuix.getCanvas().revalidateAsSoonAsPossible();
                }

                return true;
            }
        });
    }

    public void onGuiLocked() {
        if (ctrl == null) { return; }

        // The controller is told of UI locking only while logged in.
        if (isLoggedIn) {
            EventLog.add("Phoniro: Calling appHasLockedUI(true).");
            ctrl.appHasLockedUI(true);
        }
    }

    public void onGuiUnlocked() {
        if (ctrl == null) { return; }

        if (isLoggedIn) {
            EventLog.add("Phoniro: Calling appHasLockedUI(false).");
            ctrl.appHasLockedUI(false);
        }
    }

    public String getBluetoothName() {
        try {
            return LocalDevice.getLocalDevice().getFriendlyName();
        } catch (Exception e) {
            EventLog.addError("Failed getting BT-friendly name.", e);
            return "Unknown";
        }
    }

    public String getBluetoothAddress() {
        try {
            return LocalDevice.getLocalDevice().getBluetoothAddress();
        } catch (Exception e) {
            EventLog.addError("Failed getting BT-address.", e);
            return "Unknown";
        }
    }
}
