package se.jalrizo.mobile;

import java.util.TimerTask;

import org.kalmeo.util.worker.Worker;

class AlarmUnhandledTimerTask extends TimerTask {
	final AlarmHandler handler;

	AlarmUnhandledTimerTask(AlarmHandler handler) {
		this.handler = handler;
	}

	/**
	 * The check itself runs on the worker queue, where the alarm page is changed.
	 */
	final public void run() {
		// The worker task is given this task and reaches the handler through its field.
		Worker.instance.pushTask(new AlarmUnhandledWorkerTask(this));
	}
}
