/*
 * Drives one alarm end to end through the app's UI: wait for an alarm, check the alarm page, take
 * it, and sign it if it is Monitored. Each step installs an alarm or page observer, queues any
 * needed TmCmd action on the Kuix worker, and blocks on the Test monitor until the observer calls
 * notifyOnlyInstance or the wait ends, then removes the observer. The observers write the shared
 * static testSucceeded, which is the value each step returns. Subclasses reuse these steps and
 * replace performTest or the handling step.
 */
package se.jalrizo.mobile.test;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.AlarmPage;
import se.jalrizo.mobile.ui.alarm.AlarmSigningPage;

/**
 * Will login, wait for first alarm, take it, then sign it.
 */
public class AlarmTest_ReceiveTakeSign extends Test {

    protected boolean performTest() {
        // login, receive alarm, alarm page shown, alarm taken
        boolean success = testLogin() && testHandleAlarmUntilMonitored();
        // Status is read after the take step, so signing happens only if the alarm is still
        // Monitored at that point; without a reason list the run fails instead of signing.
        Alarm alarm = AlarmHandler.get().getCurrentAlarm();
        // sign alarm if monitored
        if (success && alarm.status.equals("Monitored")) {
            if (AlarmHandler.get().getReasonList().size() > 0) {
                success = testSignAlarm();
            }
            else {
                logTestMessage("Missing reason list.");
                success = false;
            }
        }
        return success;
    }

    protected boolean testHandleAlarmUntilMonitored() {
        // Short-circuits: a missed alarm skips the page check, and a page that never appears skips
        // taking the alarm.
        return testReceiveAlarm() && testAlarmPageIsShown() && testTakeAlarm();
    }

    protected boolean testReceiveAlarm() {
        logTestStarted("testReceiveAlarm");
        logTestMessage("Waiting for AlarmMessage.");
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver() {
            public void alarmStatusChanged(final Alarm alarm, String status) {
                // ignore
            }

            public void alarmReceived(Alarm alarm) {
                notifyOnlyInstance();
            }
        });
        // Waits without a timeout, so this step blocks until some alarm arrives; status changes
        // are ignored meanwhile.
        testSucceeded = waitForCompletion();
        // Cleared as soon as the wait ends so later alarm events no longer reach this step's
        // observer.
        AlarmHandler.get().setAlarmObserver(null);
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testAlarmPageIsShown() {
        logTestStarted("testAlarmPageIsShown");
        // If the page is already up no observer is needed; otherwise only an AlarmPage wakes the
        // wait, other pages are passed over, and a timeout leaves testSucceeded false as set by
        // logTestStarted.
        if (TmMIDlet.get().getAlarmPage().isShown()) {
            testSucceeded = true;
        }
        else {
            AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
                public void pageShown(AbstractBasePage page) {
                    if (page instanceof AlarmPage) {
                        testSucceeded = true;
                        notifyOnlyInstance();
                    }
                }
            });
            waitForCompletionOrTimeout();
            AbstractBasePage.setPageObserver(null);
        }
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testTakeAlarm() {
        logTestStarted("testTakeAlarm");
        logTestMessage("Waiting for Revoked, CallFailed or CallFinished.");
        // The observer is installed before the take command is queued so no status change caused
        // by it is missed.
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver() {
            public void alarmStatusChanged(final Alarm alarm, String status) {
                // Example: Accepted, Assigned, Monitored, CallAnswered, then CallFinished ends
                // with success; an unlisted status such as Completed ends with failure.
                if ("Accepted".equals(status)) {
                    // wait for another status
                    return;
                }
                else if ("Assigned".equals(status)) {
                    // wait for another status
                    return;
                }
                else if ("Monitored".equals(status)) {
                    // wait for another status
                    return;
                }
                else if ("CallAnswered".equals(status)) {
                    // wait for another status
                    return;
                }
                else if ("Revoked".equals(status)) {
                    testSucceeded = true;
                }
                else if ("CallFinished".equals(status)) {
                    testSucceeded = true;
                }
                else if ("CallFailed".equals(status)) {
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
        // The take runs as a TmWorkerTask on the Kuix worker, so this thread only queues it and
        // then waits for the status changes.
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                Kuix.callActionMethod(new Method(TmCmd.TakeAlarm));
                return true;
            }
        });
        waitForCompletionOrTimeout();
        AlarmHandler.get().setAlarmObserver(null);
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testSignAlarm() {
        logTestStarted("testSignAlarm");
        // An alert on screen is answered with a fire press before signing starts.
        if (TmAlerts.isAlertShown()) {
            pressFireButton();
        }
        // The first SignAlarm command should bring up the signing page; the observer wakes the
        // wait when that page appears.
        AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
            public void pageShown(AbstractBasePage page) {
                if (page instanceof AlarmSigningPage) {
                    notifyOnlyInstance();
                }
            }
        });
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                Kuix.callActionMethod(new Method(TmCmd.SignAlarm));
                return true;
            }
        });
        logTestMessage("Waiting for the alarm signing page to be shown.");
        // The result of this wait becomes testSucceeded and gates the fire press and completion
        // phase below.
        testSucceeded = waitForCompletionOrTimeout(); // wait for the alarm signing page to be shown
        AbstractBasePage.setPageObserver(null);
        if (testSucceeded) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            pressFireButton(); // click the sign button

            logTestMessage("Waiting for the alarm to be marked completed.");
            // The first status change after the fire press and the second SignAlarm command
            // decides the result: Completed passes, anything else fails.
            AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver() {
                public void alarmStatusChanged(final Alarm alarm, String status) {
                    if ("Completed".equals(status)) {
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
            Worker.instance.pushTask(new TmWorkerTask() {
                public boolean runProtected() {
                    Kuix.callActionMethod(new Method(TmCmd.SignAlarm));
                    return true;
                }
            });
            waitForCompletionOrTimeout();
            AlarmHandler.get().setAlarmObserver(null);
        }
        logTestEnded();
        return testSucceeded;
    }

    /**
     * Passes only if the first status change is CallAnswered; a different first change fails, and
     * no change within the timeout leaves the result false.
     */
    protected boolean testCallAnswered() {
        logTestStarted("testCallAnswered");
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver() {
            public void alarmStatusChanged(final Alarm alarm, String status) {
                if ("CallAnswered".equals(status)) {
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
        waitForCompletionOrTimeout();
        AlarmHandler.get().setAlarmObserver(null);
        logTestEnded();
        return testSucceeded;
    }

    /**
     * Waits past all statuses other than CallFinished, which passes, and CallFailed, which fails.
     */
    protected boolean testCallEnded() {
        logTestStarted("testCallEnded");
        AlarmHandler.get().setAlarmObserver(new AlarmHandler.AlarmObserver() {
            public void alarmStatusChanged(final Alarm alarm, String status) {
                if ("CallFinished".equals(status)) {
                    testSucceeded = true;
                }
                else if ("CallFailed".equals(status)) {
                    testSucceeded = false;
                }
                else {
                    return; // wait for another status
                }
                notifyOnlyInstance();
            }

            public void alarmReceived(Alarm alarm) {
                // ignore
            }
        });
        waitForCompletionOrTimeout();
        AlarmHandler.get().setAlarmObserver(null);
        logTestEnded();
        return testSucceeded;
    }

}
