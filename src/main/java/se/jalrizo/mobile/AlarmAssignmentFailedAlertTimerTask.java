package se.jalrizo.mobile;

import java.util.TimerTask;

import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;

class AlarmAssignmentFailedAlertTimerTask extends TimerTask {
	private final AlarmHandler handler;

	AlarmAssignmentFailedAlertTimerTask(AlarmHandler handler) {
		this.handler = handler;
	}

	/**
	 * No assignment came within the assignment timeout: the taken alarm is left as a revoked one
	 * is, so it no longer counts as being handled and later alarms are received again.
	 */
	final public void run() {
		Worker.instance.pushTask(new TmWorkerTask() {
			public boolean runProtected() {
				// Checked on the worker thread when the task runs, so an alarm that was assigned,
				// revoked or replaced after the timer fired is left as it is.
				if (handler.currentAlarm != null && "Accepted".equals(handler.currentAlarm.status)) {
					handler.alarmPage.showPrevious();
					TmAlerts.alert(Texts.ALERT_CALL_ASSIGNMENT_FAILED);
					handler.changeAlarmStatus(handler.currentAlarm, "Revoked");
				}
				return true;
			}
		});
	}
}
