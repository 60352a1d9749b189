/*
 * Runs the device side of an alarm from arrival to close. handleReceivedData routes each incoming
 * object to handleAlarm or handleAlarmStatusMessage. currentAlarm holds the one alarm being
 * handled, and its status string selects the branch taken when the central later sends a status.
 * User actions (reject, take, finish, monitor, sign, report visit) change that status and post it
 * through the alarm's sender. One shared Timer runs the timeout tasks, whose fields are only
 * touched in synchronized methods. Screen changes are pushed to the Kuix Worker queue, and
 * monitored and finished alarms live in two lazily created vectors.
 */
package se.jalrizo.mobile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.data.AlarmTaskMessage;
import se.jalrizo.mobile.data.VisitTaskMessage;
import se.jalrizo.mobile.dm80.AlarmHandlingPost;
import se.jalrizo.mobile.dm80.ListRequest;
import se.jalrizo.mobile.dm80.data.Alarm;
import se.jalrizo.mobile.dm80.data.AlarmStatusMessage;
import se.jalrizo.mobile.dm80.data.Service;
import se.jalrizo.mobile.dm80.data.Visit;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.ui.PopupWithButtons;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.alarm.AlarmPage;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.SoundUtil;

public class AlarmHandler {
  /**
   * Receives every status change made through changeAlarmStatus, and each alarm that handleAlarm
   * does not skip.
   */
  public interface AlarmObserver {
    void alarmStatusChanged(Alarm alarm, String alarmStatus);
    void alarmReceived(Alarm alarm);
  }
  
  /**
   * Null means nobody is notified; it can be set directly or through setAlarmObserver.
   */
  public AlarmObserver alarmStatusObserver;
  /**
   * One timer serves every timeout task below, so a slow task delays the others.
   */
  private Timer timer = new Timer();
  /**
   * Non-null while a monitor check is pending; scheduleMonitorCheck uses it as a guard so at most
   * one check is queued.
   */
  private TimerTask monitorCheckTimerTask;
  private TimerTask alarmAssignmentFailedAlertTimerTask;
  private TimerTask incomingCallFailedAlertTimerTask;
  private TimerTask alarmSoundTimerTask;
  private TimerTask alarmUnhandledTimerTask;

  private Vector reasonList;
  /**
   * Package-private so the timer and worker tasks can read it; null when no alarm is being
   * handled, including right after a reject.
   */
  Alarm currentAlarm;
  private Vector monitoredAlarms;
  private Vector finishedAlarms;
  AlarmPage alarmPage;

  public AlarmHandler(AlarmPage alarmPage) {
    this.alarmPage = alarmPage;
  }
  
  public static AlarmHandler get() {
    return Session.get().getAlarmHandler();
  }

  public void setAlarmObserver(AlarmObserver alarmStatusObserver) {
    this.alarmStatusObserver = alarmStatusObserver;
  }

  public Alarm getCurrentAlarm() {
    return currentAlarm;
  }
  
  /**
   * The alarm may be null for call statuses; then only the log and the observer see the new
   * status.
   */
  public void changeAlarmStatus(Alarm alarm, String alarmStatus) {
    if(alarm != null) {
      alarm.status = alarmStatus;
    }
    EventLog.add("AlarmStatusChanged: " + alarmStatus);
    if(alarmStatusObserver != null) {
      alarmStatusObserver.alarmStatusChanged(alarm, alarmStatus);
    }
  }

  public Vector getMonitoredAlarms() {
    if(monitoredAlarms == null) {
      monitoredAlarms = new Vector();
    }
    return monitoredAlarms;
  }
  
  public Vector getFinishedAlarms() {
    if(finishedAlarms == null) {
      finishedAlarms = new Vector();
    }
    return finishedAlarms;
  }
  
  public Vector getReasonList() {
    if(reasonList == null) {
      reasonList = new Vector();
    }
    return reasonList;
  }

  /**
   * Replaces both lists with the stored alarms of the logged-in user: status "Completed" goes to
   * finished, anything else to monitored. An exception is only logged, so the lists may keep their
   * old contents or be partly filled.
   */
  public void loadStoredAlarms() {
    // Entries older than one day before now are deleted.
    Date oneDayAgo = CalendarUtil.addDays(CalendarUtil.getTime(), -1);
    try {
      AlarmInfoStorage.get().deleteOldEntries(oneDayAgo);
      Vector alarms = AlarmInfoStorage.get().getLightAlarms(Session.get().getUserName());
      finishedAlarms = new Vector();
      monitoredAlarms = new Vector();
      for(int i = 0; i < alarms.size(); i++) {
        Alarm alarm = (Alarm)alarms.elementAt(i);
        if("Completed".equals(alarm.getStatus())) {
          finishedAlarms.addElement(alarm);
        } else {
          monitoredAlarms.addElement(alarm);
        }
      }
      // The periodic reminder check only starts when there is something to remind about.
      if(monitoredAlarms.size() > 0) {
        scheduleMonitorCheck();
      }
    } catch(Exception e) {
      EventLog.addError("Error in AlarmHandler::loadAlarms.", e);
    }
  }

  /**
   * The loading mode turned on here is turned off by either callback of the request.
   */
  public void requestReasonList() {
    TitleBar.enableLoadingMode(true);
    Dm80Handler.get().send(getReasonListRequest());
  }

  public ListRequest getReasonListRequest() {
    return new ListRequest("TESList", "Category", "ALARM_REASON") {
      public void onResponse(Object obj) {
        // Until this response arrives, getReasonList returns an empty vector.
        reasonList = (Vector)obj;
        EventLog.add("Got reasonlist.");
        TitleBar.enableLoadingMode(false);
      }
      public void onFailureOrTimeout() {
        EventLog.add("Failed to get reasonlist.");
        TitleBar.enableLoadingMode(false);
      }
      public String toString() {
        return "AlarmReasonListRequest";
      }
    };
  }
  
  /**
   * Vibrates for 800 ms, then plays sound 0 for voice alarms and 1 otherwise; a sound failure is
   * only logged, so the vibration still happens.
   */
  void playAlarmSound(Alarm alarm) {
    EventLog.add("Vibrating and playing sound.");
    Display.getDisplay(TmMIDlet.get()).vibrate(800);
    try {
      if(alarm.isVoiceAlarm()) {
        SoundUtil.playAlarmSound(0);
      } else {
        SoundUtil.playAlarmSound(1);
      }
    } catch(Exception e) {
      EventLog.addError("Failed to play sound.", e);
    }
  }

  /**
   * Skips the alarm while another is Accepted or Assigned. Otherwise it clears timers left from an
   * earlier alarm, starts the ten-minute unhandled timer, makes this alarm current and queues the
   * page to show.
   */
  public void handleAlarm(Alarm alarm) {
    EventLog.add("Received alarm.");
    if(isHandlingIncomingAlarm()) {
      EventLog.add("Skipped alarm due to current ongoing alarm.");
      return;
    }
    if(alarmStatusObserver != null) {
      alarmStatusObserver.alarmReceived(alarm);
    }

    EventLog.add("Canceling timers.");
    // Cancelling first keeps a stale alert from an earlier alarm from firing while the new one is
    // shown.
    cancelAlarmSoundTimerTask();
    cancelAlarmAssignmentFailedAlertTimerTask();
    cancelCallFailedAlert();

    scheduleAlarmUnhandledTimerTask();
    EventLog.add("Setting operator.");
    alarm.operator = Session.get().getUserName();
    try {
      currentAlarm = alarm;
      TmMIDlet.get().showApplication();
      playAlarmSound(currentAlarm);
      // The sound task fires 20 seconds later unless a reject, take or revoke cancels it first.
      scheduleAlarmSoundTimerTask();
      alarmPage.setAlarmInfo(currentAlarm);
      Worker.instance.pushTask(new TmWorkerTask() {
        public boolean runProtected() {
          alarmPage.show(true);
          return true;
        }
      });
    } catch(Exception e) {
      EventLog.addError("Failed handle alarm", e);
    }
  }
  
  /**
   * Only a status whose alarm code and number both match currentAlarm is handled. Any match stops
   * the unhandled timer, so an alarm the central is still acting on is not dropped from the
   * screen.
   */
  public void handleAlarmStatusMessage(AlarmStatusMessage statusMessage) {
    EventLog.add("Received alarm status: " + statusMessage.status);
    if(currentAlarm == null ||
      !currentAlarm.alarmCode.equals(statusMessage.alarmCode) ||
      !currentAlarm.alarmNr.equals(statusMessage.alarmNo)) {
      EventLog.add("AlarmCode and AlarmNo not same as current alarm. " + "Ignoring status.");
      return;
    }
    cancelAlarmUnhandledTimerTask();
    
    if("Revoked".equals(statusMessage.status)) {
      cancelAlarmSoundTimerTask();
      // The local status must be read now, because the queued worker tasks overwrite it with
      // "Revoked".
      String previousStatus = currentAlarm.status;
      // Accepted means the user took the alarm but the central gave it away, so the waiting alert
      // is replaced by an "already taken" alert.
      if (previousStatus.equals("Accepted")) {
        cancelAlarmAssignmentFailedAlertTimerTask(); 
        Worker.instance.pushTask(new TmWorkerTask() {
          public boolean runProtected() {
            alarmPage.showPrevious();
            TmAlerts.alert(Texts.ALERT_ALARM_ALREADY_TAKEN);
            changeAlarmStatus(currentAlarm, "Revoked");
            return true;
          }
        });
      } else if (previousStatus.equals("Rejected")) {
        
      } else if (previousStatus.equals("Monitored")) {
        // The monitored alarm leaves both the list and storage at once, before the queued alert
        // runs.
        getMonitoredAlarms().removeElement(currentAlarm);
        currentAlarm.removeFromStorage();
        Worker.instance.pushTask(new TmWorkerTask() {
          public boolean runProtected() {
            // The user may have left the alarm page (Monitor): then there is no page to leave.
            if (alarmPage.isShown()) {
              alarmPage.showPrevious();
            }
            TmAlerts.alert(Texts.ALERT_ASSIGNED_ALARM_WAS_REVOKED);
            changeAlarmStatus(currentAlarm, "Revoked");
            return true;
          }
        });
      } else if(currentAlarm != null && currentAlarm.alarmNr.equals(statusMessage.alarmNo)) {
        Worker.instance.pushTask(new TmWorkerTask() {
          public boolean runProtected() {
            if (alarmPage.isShown()) {
              alarmPage.showPrevious();
            }
            changeAlarmStatus(currentAlarm, "Revoked");
            return true;
          }
        });
      }
    } else if("Assigned".equals(statusMessage.status)) {
      cancelAlarmAssignmentFailedAlertTimerTask();
      Display.getDisplay(TmMIDlet.get()).vibrate(800);
      Worker.instance.pushTask(new TmWorkerTask() {
        public boolean runProtected() {
          // This sets the status to Monitored, so isHandlingIncomingAlarm turns false and new
          // alarms are accepted again.
          monitorCurrentAlarm();
          if (currentAlarm.isDm80Alarm()) {
            alarmPage.removeAllCommands();
            alarmPage.addLeftCommand(TmCmd.SignAlarm);
            alarmPage.addRightCommand(TmCmd.MonitorAlarm);
            if(currentAlarm.isVoiceAlarm()) {
              prepareForIncomingCall();
            } else {
             alarmPage.show(); 
            }
          } else {
            MonitoredAlarmsPage.get().show();
          }
          return true;
        }
      });
    } else if ("CallAnswered".equals(statusMessage.status)) {
      cancelCallFailedAlert();
      Worker.instance.pushTask(new TmWorkerTask() {
        public boolean runProtected() {
          if(Session.get().getSettings().callFinishConfirmationEnabled) {
            TmAlerts.alertConfirmation(Texts.ALERT_CALL_FINISHED_CONFIRMATION, TmCmd.CallFinishedCorrectly, TmCmd.CallFailed);
          } else {
            TmAlerts.hideCurrentAlert();
          }
          // The null alarm leaves currentAlarm.status unchanged; only the observer learns about
          // the call.
          changeAlarmStatus(null, "CallAnswered");
          return true;
        }
      });
    } else if ("CallFinished".equals(statusMessage.status)) {
      cancelCallFailedAlert();
      TmMIDlet.get().showApplication();
      changeAlarmStatus(null, statusMessage.status);
    } else if ("CallFailed".equals(statusMessage.status)) {
      cancelCallFailedAlert();
      showCallFailed();
      TmMIDlet.get().showApplication();
      changeAlarmStatus(null, statusMessage.status);
    }
  }
  
  
  /**
   * Objects of any other type are ignored.
   */
  public void handleReceivedData(Object data) {
    if(data instanceof Alarm) {
      handleAlarm((Alarm) data);
    } else if(data instanceof AlarmStatusMessage) {
      handleAlarmStatusMessage((AlarmStatusMessage) data);
    }
  }

  /**
   * The answer time and status are set before posting, and currentAlarm is cleared last, so later
   * status messages for this alarm are ignored.
   */
  public void rejectCurrentAlarm() {
    if(currentAlarm == null) {
      return;
    }
    EventLog.add("Rejecting alarm.");
    cancelAlarmSoundTimerTask();
    currentAlarm.timeAnswered = CalendarUtil.getTime();
    changeAlarmStatus(currentAlarm, "Rejected");
    currentAlarm.sender.send(new AlarmHandlingPost(currentAlarm, "Rejected"));
    currentAlarm = null;
  }

  /**
   * Accepted makes isHandlingIncomingAlarm true, so new alarms are skipped until an Assigned or
   * Revoked status or the assignment timeout resolves it.
   */
  public void takeCurrentAlarm() {
    if(currentAlarm == null) {
      return;
    }
    EventLog.add("Taking alarm.");
    cancelAlarmSoundTimerTask();
    
    currentAlarm.timeAnswered = CalendarUtil.getTime();
    changeAlarmStatus(currentAlarm, "Accepted");
    currentAlarm.sender.send(new AlarmHandlingPost(currentAlarm, "Accepted") {
      public void onFailureOrTimeout() {
        TmAlerts.alert(Texts.ALERT_ERROR_FAILED_SENDING);
      }
    });
    // The delay is callAssignmentTimeout seconds; for example 30 becomes 30000 ms, and an Assigned
    // status cancels it first.
    scheduleAlarmAssignmentFailedAlertTimerTask();
    TmAlerts.alertBlocking(Texts.ALERT_TAKING_ALARM);
  }

  /**
   * Only posts CallFinished; the local status and both lists stay as they are.
   */
  public void finishCurrentAlarm() {
    if(currentAlarm == null) {
      return;
    }
    EventLog.add("Finishing alarm.");

    currentAlarm.sender.send(new AlarmHandlingPost(currentAlarm, "CallFinished") {
      public void onFailureOrTimeout() {
        TmAlerts.alert(Texts.ALERT_ERROR_FAILED_SENDING);
      }
    });
  }
  
  public void notifyCentralCallFailed() {
    if(currentAlarm == null) {
      return;
    }
    EventLog.add("Notifying that call failed.");

    currentAlarm.sender.send(new AlarmHandlingPost(currentAlarm, "CallFailed") {
      public void onFailureOrTimeout() {
        TmAlerts.alert(Texts.ALERT_ERROR_FAILED_SENDING);
      }
    });
  }
  

  /**
   * The blocking alert and the call-failed timer use the same incomingCallTimeout; for example 45
   * seconds gives 45000 ms for both.
   */
  public void prepareForIncomingCall() {
    EventLog.add("Preparing for call.");
    alarmPage.show();
    scheduleIncomingCallFailedAlert();
    TmAlerts.alertBlocking(Texts.ALERT_WAITING_FOR_CALL, Session.get().getSettings().incomingCallTimeout * 1000);
  }
  /**
   * Inserting at index 0 makes this alarm the first one getFirstMonitoredAlarmInfo returns;
   * storing it lets loadStoredAlarms restore it.
   */
  public void monitorCurrentAlarm() {
    if(currentAlarm == null) {
      return;
    }
    EventLog.add("Monitoring call.");
    changeAlarmStatus(currentAlarm, "Monitored");
    currentAlarm.store();
    getMonitoredAlarms().insertElementAt(currentAlarm, 0);
    scheduleMonitorCheck();
  }
  
  /**
   * Closes the alarm locally (close time, reason, Completed, stored, moved to finished), then
   * sends a task with the time spent and any battery readings.
   */
  public void signAlarm(Alarm alarm, String reasonId) {
    if (alarm == null) {
      return;
    }
    EventLog.add("Signing alarm.");
    alarm.timeClosed = CalendarUtil.getTime();
    alarm.alarmReasonID = reasonId;
    changeAlarmStatus(alarm, "Completed");
    alarm.store();
    moveAlarmFromMonitoredToFinishedList(alarm);
    AlarmTaskMessage msg = new AlarmTaskMessage();
    msg.timeSpentOnAlarm = alarm.getSecondsSpentOnAlarm();
    msg.presenceVerificationMethod = alarm.presenceVerificationMethod;
    // Battery data is only added when person info exists and the verification method is the tag or
    // the lock.
    if(alarm.personInfo != null) { 
      if("STT-BT-TAG".equals(alarm.presenceVerificationMethod)) {
        msg.btTagBatteryStatus = VisitHandler.get().popBtTagBatteryStatus(alarm.personInfo.rfid);
      } else if("STT-LOCK".equals(alarm.presenceVerificationMethod)) {
        Lock[] locks = alarm.personInfo.lockInfo();
        for(int i = 0; i < locks.length; i++) {
          Lock l = locks[i];
          // Adds one entry per lock, keyed by the lock address.
          msg.addLockBatteryStatus(
              l.tbdn().lockAddress(), new Integer(l.lastBatteryStatus()));
        }
      }
    }
    msg.operator = alarm.operator;
    msg.alarmCode = alarm.alarmCode;
    msg.alarmNr = alarm.alarmNr;
    msg.alarmReasonID = alarm.alarmReasonID;
    msg.personnelId = Session.get().getPersonnelId();
    TaskHandler.get().sendTask(msg);
  }
  
  /**
   * Errors are only logged, so signing or reporting carries on.
   */
  void moveAlarmFromMonitoredToFinishedList(Alarm alarm) {
    try {
      getMonitoredAlarms().removeElement(alarm);
      getFinishedAlarms().insertElementAt(alarm, 0);
    } catch(Exception e) {
      EventLog.addError(e.getMessage(), e);
    }
  }
  
  /**
   * STATUS_FINISHED completes the alarm and moves it to the finished list; STATUS_SERVICED adds
   * the performed service ids to the message.
   */
  public void reportVisit(Alarm alarm, int status) {
    if (alarm == null) {
      return;
    }
    if (status == Visit.STATUS_FINISHED) {
      alarm.timeClosed = CalendarUtil.getTime();
      changeAlarmStatus(alarm, "Completed");
      moveAlarmFromMonitoredToFinishedList(alarm);
    }
    // The alarm is stored for every status, so storage keeps its current state.
    alarm.store();
    EventLog.add("Reporting alarm visit.");
    VisitTaskMessage msg = new VisitTaskMessage();
    msg.ssn = alarm.personInfo.ssn;
    msg.personnelId = Session.get().getPersonnelId();
    msg.operator = Session.get().getUserName();
    msg.status = status;
    msg.visitStartTime = alarm.timeVisitStarted;
    msg.visitId = alarm.alarmNr;
    // Only service ids are sent; for any other status performedServices stays unset.
    if(status == Visit.STATUS_SERVICED) {
      msg.performedServices = new Vector();
      for(Enumeration e = alarm.performedServices.elements(); e.hasMoreElements(); ) {
        Service service = (Service) e.nextElement();
        msg.performedServices.addElement(service.id);
      }
    }
    TaskHandler.get().sendTask(msg);
  }

  
  /**
   * Each scheduler cancels the earlier task of its kind first, so at most one of each is pending
   * and the field always names that one.
   */
  synchronized void scheduleAlarmAssignmentFailedAlertTimerTask() {
    cancelAlarmAssignmentFailedAlertTimerTask();
    alarmAssignmentFailedAlertTimerTask = new AlarmAssignmentFailedAlertTimerTask(this);
    try {
      timer.schedule(alarmAssignmentFailedAlertTimerTask, Session.get().getSettings().callAssignmentTimeout * 1000);
    } catch(IllegalStateException e) {
      // the timer or task can no longer be scheduled
    }
  }
  
  synchronized void cancelAlarmAssignmentFailedAlertTimerTask() {
    if(alarmAssignmentFailedAlertTimerTask != null) {
      alarmAssignmentFailedAlertTimerTask.cancel();
      alarmAssignmentFailedAlertTimerTask = null;
    }
  }

  /**
   * After a failed call the commands let the user call back, sign or put the alarm under
   * monitoring.
   */
  public void showCallFailed() {
    Worker.instance.pushTask(new TmWorkerTask() {
      public boolean runProtected() {
        alarmPage.removeAllCommands();
        alarmPage.addLeftCommand(TmCmd.Call);
        alarmPage.addRightCommand(TmCmd.SignAlarm);
        alarmPage.addRightCommand(TmCmd.MonitorAlarm);
          
          
        TmAlerts.alert(Texts.ALERT_INCOMING_CALL_FAILED);
        return true;
      }
    });
  }


  synchronized void scheduleIncomingCallFailedAlert() {
    cancelCallFailedAlert();
    incomingCallFailedAlertTimerTask = new IncomingCallFailedAlertTimerTask(this);
    try {
      timer.schedule(incomingCallFailedAlertTimerTask, Session.get().getSettings().incomingCallTimeout * 1000);
    } catch(IllegalStateException e) {
      // the timer or task can no longer be scheduled
    }
  }
  
  synchronized void cancelCallFailedAlert() {
    if(incomingCallFailedAlertTimerTask != null) {
      incomingCallFailedAlertTimerTask.cancel();
      incomingCallFailedAlertTimerTask = null;
    }
  }
  
  /**
   * Unlike the other schedulers it does not replace a pending task; it leaves it in place. The
   * delay is half of monitorReminderTimeout, so 300 seconds gives 150000 ms.
   */
  synchronized void scheduleMonitorCheck() {
    if (monitorCheckTimerTask != null) {
      return;
    }
    monitorCheckTimerTask = new MonitorCheckTimerTask(this);
    // check twice per reminder interval
    timer.schedule(monitorCheckTimerTask, 1000 * Session.get().getSettings().monitorReminderTimeout / 2);
  }
  
  /**
   * Clearing the field lets scheduleMonitorCheck queue the next run, and the check keeps
   * rescheduling until no monitored alarm is left. When logged out it returns before clearing, so
   * no new check starts until cancelTimerTasks clears the field.
   */
  public synchronized void checkMonitoredAlarms() {
    if(!Session.get().isLoggedIn()) {
      return;
    }
    EventLog.add("Checking monitored alarms.");
    monitorCheckTimerTask = null;
    
    if(getFirstMonitoredAlarmInfo() != null) {
      if(shouldMonitoredAlarmReminderBeShown()) {
        EventLog.add("Found recent monitored alarm.");
        Worker.instance.pushTask(new TmWorkerTask() {
          public boolean runProtected() {
            TmMIDlet.get().showApplication();
            showMonitorReminderAlert(getFirstMonitoredAlarmInfo());
            return true;
          }
        });
      }
      scheduleMonitorCheck();
    }
  }
  
  /**
   * True once the first monitored alarm's answer time plus monitorReminderTimeout is past. With a
   * 300-second timeout, an alarm answered at t triggers once now exceeds t + 300000 ms, unless an
   * incoming alarm is being handled or a monitored alarm is already on screen.
   */
  public boolean shouldMonitoredAlarmReminderBeShown() {
    Alarm alarm = getFirstMonitoredAlarmInfo();
    if(alarm == null || isHandlingIncomingAlarm() || isShowingMonitoredAlarm()) {
      return false;
    }
    return alarm.timeAnswered.getTime() + (Session.get().getSettings().monitorReminderTimeout * 1000)
        < CalendarUtil.getTime().getTime();
  }
  
  public boolean isShowingMonitoredAlarm() {
    return alarmPage.isShown() && "Monitored".equals(alarmPage.getAlarm().status);
  }
  
  /**
   * Reads the session's handler rather than this instance, and gives null for an empty list or a
   * first element that is not an Alarm.
   */
  public Alarm getFirstMonitoredAlarmInfo() {
    if(AlarmHandler.get().getMonitoredAlarms().size() == 0) {
      return null;
    }
    Object obj = AlarmHandler.get().getMonitoredAlarms().firstElement();
    if(obj instanceof Alarm) {
      return (Alarm) obj;
    }
    return null;
  }
  
  /**
   * These two statuses make handleAlarm skip new alarms.
   */
  public boolean isHandlingIncomingAlarm() {
    return currentAlarm != null &&
        ("Assigned".equals(currentAlarm.status) || "Accepted".equals(currentAlarm.status));
  }

  /**
   * The show button runs ShowMonitoredAlarmInfo, and the back button has no command, so it only
   * closes the popup.
   */
  private void showMonitorReminderAlert(Alarm alarm) {
    EventLog.add("Showing monitored alarm reminder.");
    Widget reminderWidget = new PopupWithButtons();
    TextArea text = new TextArea();
    text.setText(Texts.ALERT_MONITOR_REMINDER);
    reminderWidget.add(text);
    reminderWidget.add(UiUtil.createButton(Texts.CMD_SHOW_ALARM, TmCmd.ShowMonitoredAlarmInfo));
    reminderWidget.add(UiUtil.createButton(Texts.CMD_BACK, null));
    TmAlerts.alertBlocking(reminderWidget);

  }
  
  synchronized void scheduleAlarmSoundTimerTask() {
    cancelAlarmSoundTimerTask();
    alarmSoundTimerTask = new AlarmSoundTimerTask(this);
    try {
      timer.schedule(alarmSoundTimerTask, 20000);
    } catch(IllegalStateException e) {
      // the timer or task can no longer be scheduled
    }
  }
  
  synchronized void cancelAlarmSoundTimerTask() {
    if(alarmSoundTimerTask != null) {
      alarmSoundTimerTask.cancel();
      alarmSoundTimerTask = null;
    }
  }
  
  /**
   * Any matching status message cancels this timer, so it only fires for alarms nobody acted on.
   */
  synchronized void scheduleAlarmUnhandledTimerTask() {
    cancelAlarmUnhandledTimerTask();
    alarmUnhandledTimerTask = new AlarmUnhandledTimerTask(this);
    try {
      // ten minutes
      timer.schedule(alarmUnhandledTimerTask, 600000);
    } catch(IllegalStateException e) {
      // the timer or task can no longer be scheduled
    }
  }
  
  synchronized void cancelAlarmUnhandledTimerTask() {
    if(alarmUnhandledTimerTask != null) {
      alarmUnhandledTimerTask.cancel();
      alarmUnhandledTimerTask = null;
    }
  }
  
  /**
   * The monitor check runs for the whole session, so it is only cancelled (and cleared, so a later
   * scheduleMonitorCheck can start it again) once the user is logging out.
   */
  public void cancelTimerTasks() {
    cancelAlarmAssignmentFailedAlertTimerTask();
    cancelAlarmSoundTimerTask();
    cancelCallFailedAlert();
    cancelAlarmUnhandledTimerTask();
    // The login check keeps a logged-in session's reminder chain running.
    if(monitorCheckTimerTask != null && !Session.get().isLoggedIn()) {
      monitorCheckTimerTask.cancel();
      monitorCheckTimerTask = null;
    }
  }
}
