/*
 * Timer task that, when it fires, has the given VisitHandler look for visits that were started but
 * not finished.
 */
package se.jalrizo.mobile;

import java.util.TimerTask;

class StartedVisitCheckTask extends TimerTask {
	private final VisitHandler visitHandler;

	StartedVisitCheckTask(VisitHandler visitHandler) {
		this.visitHandler = visitHandler;
	}

	/**
	 * Runs on the Timer's background thread, so VisitHandler.checkStartedVisits is synchronized
	 * and pushes its UI work to a worker.
	 */
	final public void run() {
		visitHandler.checkStartedVisits();
	}
}
