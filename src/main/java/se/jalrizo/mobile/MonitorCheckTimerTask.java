package se.jalrizo.mobile;

import java.util.TimerTask;

/**
 * A TimerTask can be scheduled only once, so each next check needs a new instance.
 */
class MonitorCheckTimerTask extends TimerTask {
	private final AlarmHandler handler;

	MonitorCheckTimerTask(AlarmHandler handler) {
		this.handler = handler;
	}

	/**
	 * Delegates to checkMonitoredAlarms, which clears the pending task and reschedules the next check.
	 */
	final public void run() {
		handler.checkMonitoredAlarms();
	}
}
