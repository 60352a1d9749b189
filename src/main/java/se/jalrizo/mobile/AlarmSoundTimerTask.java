package se.jalrizo.mobile;

import java.util.TimerTask;

import se.jalrizo.mobile.dm80.data.Alarm;

class AlarmSoundTimerTask extends TimerTask {
	private final AlarmHandler handler;

	AlarmSoundTimerTask(AlarmHandler handler) {
		this.handler = handler;
	}

	/**
	 * Repeats the alarm signal, and schedules the next repeat, for as long as the alarm is unanswered.
	 */
	final public void run() {
		Alarm alarm = handler.currentAlarm;
		if (alarm != null && "Unhandled".equals(alarm.status)) {
			handler.playAlarmSound(alarm);
			// Each run schedules just one next repeat, so the chain ends by itself once the alarm
			// is no longer Unhandled.
			handler.scheduleAlarmSoundTimerTask();
		}
	}
}
