/*
 * Carries the outcome of a login: a status that matches one of the constants, the personnel id and
 * application, and the session settings. Each setting starts at its SessionSettings default, so
 * any field left unset keeps that default. requiredAppVersion starts as the running application's
 * version, and requiredAppUrl starts as null.
 */
package se.jalrizo.mobile.dm80.data;

import se.jalrizo.mobile.SessionSettings;
import se.jalrizo.mobile.TmMIDlet;

public class LoginResponse {	
	public static final String BadCredentials = "BadCredentials";
	public static final String Accepted = "Accepted";
	public static final String BadProtocolVersion = "BadProtocolVersion";
	public static final String BadPhoneNumber = "BadPhoneNumber";
	
	public String status;
	
	public String personnelId;
	public String application;
	
	public int keyLockTimeout = SessionSettings.DEFAULT_KEYLOCK_TIMEOUT;
	public int requestTimeout = SessionSettings.DEFAULT_REQUEST_TIMEOUT;
	public int requestMaxRetryCount = SessionSettings.DEFAULT_REQUEST_MAX_RETRY_COUNT;
	public int timeToStoreFinishedVisits = SessionSettings.DEFAULT_TIME_TO_STORE_FINISHED_VISITS;
	public boolean callFinishedConfirmationEnabled = false;
	public boolean autoRestartEnabled = true;
	public int incomingCallTimeout = SessionSettings.DEFAULT_INCOMING_CALL_TIMEOUT;
	public int monitorReminderTimeout = SessionSettings.DEFAULT_MONITOR_REMINDER_TIMEOUT;
	public int keepAliveTimeout = SessionSettings.DEFAULT_KEEP_ALIVE_TIMEOUT;
	public boolean showKeyNoInVisitList = true;
	public boolean sttLockSupportEnabled = false;
	
	public String requiredAppVersion = TmMIDlet.get().getVersion();
	public String requiredAppUrl = null;
}
