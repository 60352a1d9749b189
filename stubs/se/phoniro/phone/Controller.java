/*
 * Stand-in for the Phoniro lock library's se.phoniro.phone.Controller. The real library registers
 * its licence with the vendor's licence server, which can't be had; this stand-in's licence server
 * refuses every key (error -16, invalid licence), so the phone is never registered and every other
 * operation reports "unregistered" (error -15). Results come back as events on their own thread.
 */
package se.phoniro.phone;

public class Controller {
    private static final int ERROR_UNREGISTERED = -15;
    private static final int ERROR_INVALID_LICENSE = -16;

    private EventHandler handler;

    public Controller() {
    }

    public void setEventHandler(EventHandler handler) {
        this.handler = handler;
    }

    /** No licence is ever accepted, so the phone is never registered. */
    public boolean isRegistered() {
        return false;
    }

    public void register(String license, String btFriendlyName, String phoneNumber) {
        error(ERROR_INVALID_LICENSE, "Licence key " + license + " was refused by the licence server.");
    }

    public void login(String userName, String password) {
        error(ERROR_UNREGISTERED, "Not registered.");
    }

    public void unlock(String lockId) {
        error(ERROR_UNREGISTERED, "Not registered.");
    }

    public void lock(String lockId) {
        error(ERROR_UNREGISTERED, "Not registered.");
    }

    public void searchForLocks() {
        error(ERROR_UNREGISTERED, "Not registered.");
    }

    public void updateKeyData() {
        error(ERROR_UNREGISTERED, "Not registered.");
    }

    public void appHasLockedUI(boolean isLocked) {
    }

    private void error(final int code, final String msg) {
        final EventHandler h = handler;
        if (h == null) {
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                h.onError(new Event(code, msg));
            }
        }).start();
    }
}
