package se.jalrizo.mobile.dm80.data;

import se.jalrizo.mobile.TmMIDlet;

public class LoginResponse {	
	public static final String BadCredentials = "BadCredentials";
	public static final String Accepted = "Accepted";
	public static final String BadProtocolVersion = "BadProtocolVersion";
	public static final String BadPhoneNumber = "BadPhoneNumber";
	
	public String status;
	
	public String personnelId;
	public String application;
	
	/**
	 * These defaults stay in place when a response does not set the field. Units are not stated
	 * here.
	 */
	public int keyLockTimeout = 20;
	public int requestTimeout = 40;
	public int requestMaxRetryCount = 3;
	public int timeToStoreFinishedVisits = 90000;
	public boolean callFinishedConfirmationEnabled = false;
	public boolean autoRestartEnabled = true;
	public int incomingCallTimeout = 100;
	public int monitorReminderTimeout = 1800;
	public int keepAliveTimeout = 80;
	public boolean showKeyNoInVisitList = true;
	public boolean sttLockSupportEnabled = false;
	
	/**
	 * Defaults to the running app's version, so no update is required unless the server sends
	 * another value.
	 */
	public String requiredAppVersion = TmMIDlet.get().getVersion();
	public String requiredAppUrl = null;
}
