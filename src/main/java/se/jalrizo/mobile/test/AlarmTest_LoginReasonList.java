/*
 * Logs in, waits for a reason list, then logs out whatever the outcome; the result combines login
 * and list success, and a failed login skips the list check.
 */
package se.jalrizo.mobile.test;

import se.jalrizo.mobile.AlarmHandler;

/**
 * Will login, wait for the reason list, then logout.
 */
public class AlarmTest_LoginReasonList extends Test {

    protected boolean performTest() {
        boolean success = testLogin() && testReceivedReasonList();
        testLogout();
        return success;
    }

    boolean testReceivedReasonList() {
        logTestStarted("testReceivedReasonList");
        for (int i=0; i<30 && AlarmHandler.get().getReasonList().size() == 0; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }
        // The list is read once more after the loop, so a list that arrives during the last sleep
        // still counts.
        testSucceeded = AlarmHandler.get().getReasonList().size() > 0;
        logTestEnded();
        return testSucceeded;
    }

}
