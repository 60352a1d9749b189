package se.jalrizo.mobile;

import java.util.TimerTask;

class IncomingCallFailedAlertTimerTask extends TimerTask {
	private final AlarmHandler handler;

	IncomingCallFailedAlertTimerTask(AlarmHandler handler) {
		this.handler = handler;
	}

	/**
	 * No call came within the incoming call timeout: handled as the central's CallFailed status.
	 */
	final public void run() {
		// Unlike the alarm timer tasks, this runs on the timer thread itself, not through the
		// worker queue.
		handler.showCallFailed();
		TmMIDlet.get().showApplication();
		handler.changeAlarmStatus(null, "CallFailed");
	}
}
