/*
 * Adds a random delay before the random handling of its superclass: for a random time under 40
 * seconds it listens for the alarm to be revoked. A revocation ends the step with success and no
 * action. Any other status change, or the timeout, hands over to the superclass's take, reject or
 * ignore choice if a current alarm exists.
 */
package se.jalrizo.mobile.test;

import java.util.Random;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.util.CalendarUtil;

/**
 * A test for operating alarms with random times.  See superclass.
 */
public class AlarmTest_RandomReceiveRejectIgnoreAlwaysSignWithRandomTimes
        extends AlarmTest_RandomReceiveRejectIgnoreAlwaysSign {

    /**
     * This field hides the superclass field of the same name; the superclass method called through
     * super keeps drawing from its own generator.
     */
    Random rand = new Random(CalendarUtil.getTime().getTime());

    protected boolean testHandleAlarmRandomAcceptRejectIgnore() {
        logTestStarted("testHandleAlarmRandomAcceptRejectIgnore extended with random times");

        logTestMessage("Waiting for Revoked with random timeout.");
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver() {
            public void alarmStatusChanged(final Alarm alarm, String status) {
                if ("Revoked".equals(status)) {
                    testSucceeded = true;
                }
                else {
                    testSucceeded = false;
                }
                notifyOnlyInstance();
            }

            public void alarmReceived(Alarm alarm) {
                // ignore
            }
        });
        waitForCompletionOrTimeout(rand.nextInt(40000));
        AlarmHandler.get().setAlarmObserver(null);

        // if we did not get revokation and got an alarm, go for accept, reject or ignore
        if (!testSucceeded && AlarmHandler.get().getCurrentAlarm() != null) {
            testSucceeded = super.testHandleAlarmRandomAcceptRejectIgnore();
        }
        logTestEnded();
        return testSucceeded;
    }

}
