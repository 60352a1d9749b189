/*
 * Base for scripted UI tests that run inside the app: one instance, chosen by class name, runs on
 * its own low-priority thread and repeats performTest as many times as the TestRuns property asks.
 * Subclasses compose small steps that share one static success flag and a stack of step names used
 * in log lines. A step typically installs an observer, triggers an action on the Kuix worker and
 * blocks on this object's monitor until notifyOnlyInstance wakes it or the wait times out. Login,
 * logout and key-press helpers live here.
 */
package se.jalrizo.mobile.test;

import java.util.Vector;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.KeyLockHandler;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.LoginPage;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.TeamPage;
import se.jalrizo.mobile.util.CryptoUtil;
import se.jalrizo.mobile.util.StringUtil;

/**
 * A test of some functionality of the DM80 app.
 */
public abstract class Test implements Runnable {

    /**
     * Set by the first getInstance(String) call and returned by later calls; notifyOnlyInstance
     * wakes waits on it.
     */
    private static Test onlyInstance;
    /**
     * Shared by every step: logTestStarted resets it to false, observers and steps set it, and
     * logTestEnded logs it, so a nested step overwrites its caller's value.
     */
    static boolean testSucceeded;
    /**
     * Round counter for run(), shown as testnum in each log line.
     */
    private static int testNumber = 0;
    /**
     * Names of the steps in progress, innermost last; logTestMessage tags lines with the top
     * entry.
     */
    private Vector testStack = new Vector();

    private static final String TEST_LOG_PREFIX = "TEST: ";
    private static final long DEFAULT_WAIT_TIMEOUT = 60000;

    public static Test getInstance() {
        return onlyInstance;
    }

    /**
     * Only the first call creates the instance by reflection from a class in this package with a
     * no-argument constructor; later calls return it whatever name is passed. If loading fails the
     * error is printed and null is returned.
     */
    public static Test getInstance(String shortClassName) {
        if (onlyInstance == null) {
            try {
                onlyInstance = (Test) Class.forName("se.jalrizo.mobile.test."+shortClassName).newInstance();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return onlyInstance;
    }

    public void start() {
        Thread tester = new Thread(this);
        tester.setPriority(Thread.MIN_PRIORITY);
        tester.start();
    }

    protected Test() {
    }

    /**
     * @return The test's success.
     */
    protected abstract boolean performTest();

    public void run() {
        KeyLockHandler.enableKeyLock(false);
        int runs = getTestRuns();
        // A TestRuns of -1 is treated as unlimited by using Integer.MAX_VALUE rounds.
        if (runs == -1) runs = Integer.MAX_VALUE;
        testNumber = 0;
        while (testNumber < runs) {
            logTestStarted(StringUtil.getClassName(getClass()));
            testSucceeded = performTest();
            logTestEnded();
            testNumber++;
        }
    }

    protected boolean testReasonListNotEmpty() {
        logTestStarted("testReasonListNotEmpty");
        testSucceeded = AlarmHandler.get().getReasonList().size() > 0;
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testLogin() {
        logTestStarted("testLogin");
        if (Session.get().isLoggedIn()) {
            EventLog.add("Already logged on, skipped login.");
            testSucceeded = true;
        }
        else {
            // Pages shown after login decide the result: a team page is answered by queueing
            // SelectTeam and keeps waiting, a planned-visits or monitored-alarms page passes, any
            // other page fails.
            AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
                public void pageShown(AbstractBasePage page) {
                    if (page instanceof TeamPage) {
                        // simulate pressing the select team button
                        Worker.instance.pushTask(new TmWorkerTask() {
                            public boolean runProtected() {
                                Kuix.callActionMethod(new Method(TmCmd.SelectTeam));
                                return true;
                            }
                        });
                        return;
                    }
                    else if (page instanceof PlannedVisitsPage) {
                        // we are logged in
                        testSucceeded = true;
                    }
                    else if (page instanceof MonitoredAlarmsPage) {
                        testSucceeded = true;
                    }
                    else {
                        testSucceeded = false;
                    }
                    notifyOnlyInstance();
                }
            });
            Session.get().getUserList();
            User user = new User();
            user.name = KuixMIDlet.getDefault().getAppProperty("TestUser");
            // The TestUser and TestPwd app properties supply the credentials, the password passed
            // through CryptoUtil.md5Sum.
            user.password = CryptoUtil.md5Sum(KuixMIDlet.getDefault().getAppProperty("TestPwd"));
            // The lock is held from the login to the wait, so a page shown before the wait
            // notifies only once the wait has begun.
            synchronized (this) {
                Session.get().loginUser(user);
                waitForCompletionOrTimeout();
            }
            AbstractBasePage.setPageObserver(null);
        }
        logTestEnded();
        return testSucceeded;
    }

    boolean testLogout() {
        logTestStarted("testLogout");
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                Kuix.callActionMethod(new Method(TmCmd.ReallyLogout));
                return true;
            }
        });
        // Polls the connection once a second for up to about 30 seconds after the logout command
        // is queued; success means disconnected by then.
        for (int i=0; i<30 && Dm80Handler.get().isConnected(); i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
        }
        testSucceeded = !Dm80Handler.get().isConnected();
        logTestEnded();
        return testSucceeded;
    }

    /**
     * Passes when the next page shown after logoutUser is the LoginPage; any other page fails.
     */
    protected boolean testLogoutShowsLoginPage() {
        logTestStarted("testLogout");
        if (!Session.get().isLoggedIn()) {
            EventLog.add("Not logged on, skipped logout.");
            testSucceeded = true;
        }
        else {
            AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
                public void pageShown(AbstractBasePage page) {
                    if (page instanceof LoginPage) {
                        testSucceeded = true;
                    }
                    else {
                        testSucceeded = false;
                    }
                    notifyOnlyInstance();
                }
            });
            Session.get().logoutUser();
            waitForCompletionOrTimeout();
            AbstractBasePage.setPageObserver(null);
        }
        logTestEnded();
        return testSucceeded;
    }

    /**
     * Queues a fire key press and, half a second later, the matching release as Kuix worker tasks,
     * so both key events are processed on the worker rather than the test thread.
     */
    protected void pressFireButton() {
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                EventLog.add("Pressing fire button...");
                // key pressed event for the fire key
                Kuix.getCanvas().processKuixKeyEvent(KuixCanvas.KEY_PRESSED_EVENT, KuixCanvas.KUIX_KEY_FIRE);
                return true;
            }
        });
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                EventLog.add("Releasing fire button...");
                // key released event for the fire key
                Kuix.getCanvas().processKuixKeyEvent(KuixCanvas.KEY_RELEASED_EVENT, KuixCanvas.KUIX_KEY_FIRE);
                return true;
            }
        });
    }

    protected void logTestStarted(String testName) {
        testSucceeded = false;
        testStack.addElement(testName);
        logTestMessage("started.");
    }

    protected void logTestMessage(String message) {
        // Requires a prior logTestStarted: an empty stack makes lastElement throw.
        String testName = (String) testStack.lastElement();
        // Free memory is divided by 1000, e.g. 2,500,000 free bytes logs mem=2500kB.
        EventLog.add(TEST_LOG_PREFIX + testName + ' ' + message +
                " (" + " mem=" + (Runtime.getRuntime().freeMemory()/1000) + "kB"  +
                    " testnum=" + testNumber + ')');
    }

    protected void logTestEnded() {
        logTestMessage(testSucceeded ? "SUCCEEDED" : "FAILED");
        // Pops the step started last, so starts and ends must pair up.
        testStack.removeElementAt(testStack.size()-1);
    }

    private int getTestRuns() {
        String runs = KuixMIDlet.getDefault().getAppProperty("TestRuns");
        try {
            // A missing or non-numeric property makes parseInt throw NumberFormatException, giving
            // one run.
            return Integer.parseInt(runs);
        } catch (NumberFormatException nfe) {
            return 1; // run once
        }
    }

    protected synchronized boolean waitForCompletionOrTimeout() {
        return waitForCompletionOrTimeout(DEFAULT_WAIT_TIMEOUT);
    }

    /**
     * Returns true whether woken by notify or by the timeout; only an interruption gives false, so
     * callers that need the outcome read testSucceeded instead.
     */
    protected synchronized boolean waitForCompletionOrTimeout(long millis) {
        try {
            wait(millis);
            return true;
        } catch (InterruptedException e) {
            EventLog.addError("Wait was interrupted.", e);
            return false;
        }
    }

    /**
     * Like the timed wait but blocks until notified or interrupted.
     */
    protected synchronized boolean waitForCompletion() {
        try {
            wait();
            return true;
        } catch (InterruptedException e) {
            EventLog.addError("Wait was interrupted.", e);
            return false;
        }
    }

    /**
     * Calls notify on the single instance; the observer callbacks invoke it to wake the step
     * waiting on that monitor.
     */
    synchronized void notifyOnlyInstance() {
        onlyInstance.notify();
    }
}
