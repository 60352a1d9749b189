/*
 * Defines the app's command identifiers as string constants and builds readable call strings from
 * them. Each constant comes from makeCmdStr, which prefixes a running number and replaces spaces
 * with underscores, so two constants stay distinct even when they share the same label.
 * getActionString wraps a command and its arguments in parentheses.
 */
package se.jalrizo.mobile;

import java.util.Vector;

import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.util.StringUtil;

public class TmCmd {
	/**
	 * Static initializers run top to bottom, so Exit is numbered 0, Back 1 and so on; inserting or
	 * moving a constant renumbers every constant after it.
	 */
	public static final String Exit = makeCmdStr(Texts.CMD_EXIT);
	public static final String Back = makeCmdStr(Texts.CMD_BACK);
	public static final String Cancel = makeCmdStr(Texts.CMD_CANCEL);
	public static final String Close = makeCmdStr(Texts.CMD_CLOSE);
	public static final String Yes = makeCmdStr(Texts.CMD_YES);
	public static final String No = makeCmdStr(Texts.CMD_NO);
	public static final String Login = makeCmdStr(Texts.CMD_LOGIN);
	public static final String Logout = makeCmdStr(Texts.CMD_LOGOUT);
	/**
	 * Built from a literal rather than a Texts label; as the ninth constant it becomes
	 * "8_ReallyLogout".
	 */
	public static final String ReallyLogout = makeCmdStr("ReallyLogout");
	public static final String ShowAbout = makeCmdStr(Texts.CMD_SHOW_ABOUT);

	public static final String ShowSettings = makeCmdStr(Texts.CMD_SHOW_SETTINGS);
	/**
	 * Literal labels keep their case: this one becomes "11_setsvepdefaults".
	 */
	public static final String SetSvepDefaults = makeCmdStr("setsvepdefaults");
	public static final String SaveSettings = makeCmdStr(Texts.CMD_SAVE_SETTINGS);
	public static final String ShowEventLog = makeCmdStr("showeventlog");
	
	public static final String ShowAlarmInfo = makeCmdStr(Texts.CMD_SHOW_ALARM);
	public static final String Call = makeCmdStr(Texts.CMD_CALL);
	/**
	 * Uses the same label as ShowMonitoredAlarms below; the prefixes, 16 here and 59 there, keep
	 * the two strings different.
	 */
	public static final String ShowAlarmList = makeCmdStr(Texts.CMD_SHOW_MONITORED_ALARMS);
	public static final String TakeAlarm = makeCmdStr(Texts.CMD_TAKE_ALARM);
	public static final String RejectAlarm = makeCmdStr(Texts.CMD_REJECT_ALARM);
	public static final String MonitorAlarm = makeCmdStr(Texts.CMD_MONITOR_ALARM);
	public static final String SignAlarm = makeCmdStr(Texts.CMD_SIGN_ALARM);
	
	public static final String NewUnplannedVisit = makeCmdStr(Texts.CMD_NEW_UNPLANNED_VISIT);
	public static final String ShowFinishedVisits = makeCmdStr(Texts.CMD_SHOW_FINISHED_VISITS);
	public static final String SelectTeam = makeCmdStr(Texts.CMD_SELECT_TEAM);
	public static final String ShowVisit = makeCmdStr(Texts.CMD_SHOW_PLANNED_VISIT);
	public static final String StartVisit = makeCmdStr(Texts.CMD_START_VISIT);
	public static final String EndVisit = makeCmdStr(Texts.CMD_STOP_VISIT);
	public static final String SaveVisit = makeCmdStr(Texts.CMD_SEND_VISIT);
	
	
	public static final String SelectItem  = makeCmdStr("SelectItem");
	public static final String UnselectItem = makeCmdStr("UnselectItem");
	public static final String SelectPersonInfo = makeCmdStr(Texts.CMD_SELECT_PERSON);
	public static final String ShowPersonInfoList = makeCmdStr(Texts.CMD_SHOW_PERSON_INFO_LIST);
	public static final String ReportException = makeCmdStr(Texts.CMD_REPORT_EXCEPTION);
	public static final String ShowVisitException = makeCmdStr(Texts.CMD_SHOW_VISIT_EXCEPTION);
	public static final String ShowFinishedAlarms = makeCmdStr(Texts.CMD_SHOW_FINISHED_ALARMS);
	public static final String HideApplication = makeCmdStr(Texts.CMD_HIDE_APPLICATION);
	public static final String ShowRFID = makeCmdStr(Texts.CMD_SHOW_RFID);
	public static final String ShowCallPage = makeCmdStr(Texts.CMD_SHOW_CALL_PAGE);
	public static final String NextPlannedVisit = makeCmdStr(Texts.CMD_NEXT_PLANNED_VISIT);
	public static final String MailEventLog = makeCmdStr("MailEventLog");
	public static final String ConfirmMailEventLog = makeCmdStr("ConfirmMailEventLog");
	public static final String ConfirmResetStorage = makeCmdStr("ConfirmResetStorage");
	
	
	public static final String ResetStorage = makeCmdStr("ResetStorage");
	public static final String ShowRightButtonUnlockPopup = makeCmdStr("ShowRightButtonUnlockPopup");
	public static final String ShowRightButtonLockPopup = makeCmdStr("ShowRightButtonLockPopup");
	public static final String HideLockPopup = makeCmdStr("HideLockPopup");
	public static final String ShowLockPopup = makeCmdStr("ShowLockPopup");
	public static final String Search = makeCmdStr("Search");
	/**
	 * The string follows the literal, not the field name: "48_EnableLogging".
	 */
	public static final String EnableExtraDebugging = makeCmdStr("EnableLogging");
	public static final String ToggleKeyLock = makeCmdStr("ToggleKeyLock");
	public static final String CallFinishedCorrectly = makeCmdStr("CallFinishedCorrectly");
	public static final String CallFailed = makeCmdStr("CallFailed");
	public static final String UnlockDoor = makeCmdStr(Texts.CMD_UNLOCK_DOOR);
	public static final String LockDoor = makeCmdStr(Texts.CMD_LOCK_DOOR);
	public static final String UpdateApp = makeCmdStr("UpdateApp");
	public static final String SkipUpdateApp = makeCmdStr("SkipUpdateApp");
	public static final String SearchForLocks = makeCmdStr(Texts.CMD_SEARCH_LOCKS);
	public static final String SearchForLocksShortcut = makeCmdStr("SearchForLocksShortcut");
	public static final String ShowPlannedVisits = makeCmdStr(Texts.CMD_SHOW_PLANNED_VISITS);
	public static final String ShowMonitoredAlarms = makeCmdStr(Texts.CMD_SHOW_MONITORED_ALARMS);
	public static final String ShowMonitoredAlarmInfo = makeCmdStr("ShowMonitoredAlarmInfo");
	public static final String ShowStartedVisit = makeCmdStr("ShowStartedVisit");
	public static final String ShowBarcodeReader = makeCmdStr(Texts.CMD_SHOW_BARCODE_READER);
	public static final String ShowBarcodeReaderShortcut = makeCmdStr("ShowBarcodeReaderShortcut");
	public static final String ReadBarcode = makeCmdStr(Texts.CMD_READ_BARCODE);
	public static final String SearchForTags = makeCmdStr(Texts.CMD_SEARCH_TAGS);
	public static final String SearchForTagsShortcut = makeCmdStr("SearchForTagsShortcut");
	public static final String GetLockConfig = makeCmdStr(Texts.CMD_GET_LOCK_CONFIGURATION);
	public static final String RegisterLockInTes = makeCmdStr(Texts.CMD_REGISTER_LOCK_IN_TES);
	public static final String ShowLockAdminPersonInfo = makeCmdStr("ShowLockAdminPersonInfo");
	public static final String CancelLockUpgrade = makeCmdStr("CancelLockUpgrade");
	
	/** Get the command string (in a human readable format) for calling a method */ 
	public static String getActionString(final String cmd, final String[] params) {
		StringBuffer s = new StringBuffer(cmd);
		s.append('(');
		Vector v = new Vector();
		// params is copied into a Vector so StringUtil.join can take it, with "," as separator; a
		// null array throws NullPointerException at params.length.
		for (int i=0; i < params.length; i++) v.addElement(params[i]);
		s.append(StringUtil.join(v, ","));
		s.append(')');
		return s.toString();
	}
	
	/** Get the command string (in a human readable format) for calling a method */ 
	public static String getActionString(final String cmd, final String param) {
		// Example: cmd "13_showeventlog" with param "x" gives "13_showeventlog(x)"; a null param
		// appends the text null.
		StringBuffer s = new StringBuffer(cmd);
		s.append('(');
		s.append(param);
		s.append(')');
		return s.toString();
	}
	
	/**
	 * Holds its default 0 while the constants above are built, because its own initializer runs
	 * after theirs; that initializer then sets it back to 0 once every constant exists.
	 */
	static int index = 0;
	private static String makeCmdStr(final String s) {
		// Post-increment hands the current value to this constant and moves index on for the next;
		// only the space character is replaced, so other whitespace in a label is kept.
		return ((index++) + "_" + s.replace(' ', '_'));
	}
}
