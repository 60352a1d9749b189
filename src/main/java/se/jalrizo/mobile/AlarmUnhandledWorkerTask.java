/*
 * Runs on the worker when the unhandled-alarm timer fires, and leaves the alarm page if it is
 * shown while currentAlarm has status Unhandled.
 */
package se.jalrizo.mobile;

import se.jalrizo.mobile.ui.TmWorkerTask;

class AlarmUnhandledWorkerTask extends TmWorkerTask {
  private final AlarmUnhandledTimerTask timerTask;

  AlarmUnhandledWorkerTask(AlarmUnhandledTimerTask timerTask) {
    this.timerTask = timerTask;
  }

  public boolean runProtected() {
    if(timerTask.handler.alarmPage.isShown() && 
       timerTask.handler.currentAlarm != null && 
       "Unhandled".equals(timerTask.handler.currentAlarm.status)) {
      EventLog.add("Ignored the alarm as it was unhandled for long.");
      timerTask.handler.alarmPage.showPrevious();
    }
    return true;
  }
}
