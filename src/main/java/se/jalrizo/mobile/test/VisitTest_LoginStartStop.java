/*
 * Logs in and then, for up to 30 rounds, takes the first entry of the planned visits list: a Visit
 * is opened, started and ended through VisitPage calls queued on the Kuix worker, while any other
 * entry is removed from the list. Rounds stop early when the list is empty or a round fails, and
 * each round ends with a five-second pause. After logging out, the stored class information
 * gathered by LogUtil is printed to standard output.
 */
package se.jalrizo.mobile.test;

import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.LogUtil;

/**
 * Will login, then repeatedly start and end the first planned visit.
 */
public class VisitTest_LoginStartStop extends Test {

    protected boolean performTest() {
        // login
        boolean success = testLogin();
        // A failed login returns at once, skipping the visit rounds and the logout.
        if (!success) return success;

        // start visit and end visit at intervals until we run out of visits,
        // the test fails or 30 rounds have passed
        for (int i=0; VisitHandler.get().getPlannedVisits().size() > 0 && i<30 && success; i++) {
            Object visitOrService = VisitHandler.get().getPlannedVisits().firstElement();
            if (visitOrService instanceof Visit) {
                success = testStartStopVisit(
                        (Visit) VisitHandler.get().getPlannedVisits().firstElement());
            }
            else {
                // remove entries that are not visits
                VisitHandler.get().getPlannedVisits().removeElement(visitOrService);
            }
            try {
                // wait five seconds between visits
                Thread.sleep(5000);
            }
            catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        // Logout runs whatever the rounds' outcome, but its result does not affect the returned
        // value.
        testLogout();

        StringBuffer buffer = new StringBuffer();
        LogUtil.gatherStoredClasses(buffer);
        System.out.println(buffer.toString());

        return success;
    }

    private boolean testStartStopVisit(final Visit visit) {
        logTestStarted("testStartStopVisit");
        // The visit is set on the page before the page's loading view is queued.
        VisitPage.get().setVisit(visit);
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                VisitPage.get().showLoading();
                return true;
            }
        });

        // Its result is overwritten by later steps through the shared flag, so only the final
        // planned-visits check sets the return value.
        testVisitPageIsShown();
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                VisitPage.get().startVisit(true);
                return true;
            }
        });
        // The visit stays started for about five seconds before the end command is queued.
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                VisitPage.get().endVisit(true);
                return true;
            }
        });
        // The round passes only if the planned visits page is showing or appears within the wait
        // after the end command.
        testPlannedVisitPageIsShown();
        logTestEnded();
        return testSucceeded;
    }

    protected boolean testVisitPageIsShown() {
        logTestStarted("testVisitPageIsShown");
        // Already shown passes at once; otherwise only a VisitPage wakes the wait and other pages
        // are passed over.
        if (VisitPage.get().isShown()) {
            testSucceeded = true;
        }
        else {
            AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
                public void pageShown(AbstractBasePage page) {
                    if (page instanceof VisitPage) {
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

    protected boolean testPlannedVisitPageIsShown() {
        logTestStarted("testPlannedVisitPageIsShown");
        if (PlannedVisitsPage.get().isShown()) {
            testSucceeded = true;
        }
        else {
            AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
                public void pageShown(AbstractBasePage page) {
                    if (page instanceof PlannedVisitsPage) {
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
}
