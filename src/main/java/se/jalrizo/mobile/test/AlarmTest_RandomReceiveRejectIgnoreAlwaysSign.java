/*
 * Runs the alarm flow of its superclass but settles each received alarm by a random choice: take
 * it, reject it or leave it alone. performTest chains login, alarm receipt, the alarm page check
 * and the random step, stopping at the first failure. It then signs the current alarm only if it
 * is still Monitored and a reason list exists. The random generator is seeded from the value of
 * CalendarUtil.getTime(), so runs draw different sequences.
 */
package se.jalrizo.mobile.test;

import java.util.Random;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.util.CalendarUtil;

/**
 * Will login, wait for first alarm, then randomly take, reject or ignore it,
 * then sign it if it gets monitored.
 */
public class AlarmTest_RandomReceiveRejectIgnoreAlwaysSign extends AlarmTest_ReceiveTakeSign {

    Random rand = new Random(CalendarUtil.getTime().getTime());

    protected boolean performTest() {
        // login, receive alarm, alarm page shown, alarm taken, rejected or ignored
        boolean success = testLogin()
                && testReceiveAlarm()
                && testAlarmPageIsShown()
                && testHandleAlarmRandomAcceptRejectIgnore();
        Alarm alarm = AlarmHandler.get().getCurrentAlarm();
        // sign alarm if it is still monitored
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

    protected boolean testHandleAlarmRandomAcceptRejectIgnore() {
        logTestStarted("testHandleAlarmRandomAcceptRejectIgnore");
        // A draw of 0 takes the alarm and waits for its outcome, 1 queues a reject, and 2 leaves
        // the alarm untouched and counts as success.
        int rnd = rand.nextInt(3);
        logTestMessage(""+rnd);
        if (rnd == 0) {
            testSucceeded = testTakeAlarm();
        }
        else if (rnd == 1) {
            testSucceeded = testRejectAlarm();
        }
        else if (rnd == 2) {
            testSucceeded = true;
        }
        logTestEnded();
        return testSucceeded;

    }

    protected boolean testRejectAlarm() {
        logTestStarted("testRejectAlarm");
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                Kuix.callActionMethod(new Method(TmCmd.RejectAlarm));
                return true;
            }
        });
        // Success is set as soon as the reject task is queued; no status change is awaited.
        testSucceeded = true;
        logTestEnded();
        return testSucceeded;
    }
}
