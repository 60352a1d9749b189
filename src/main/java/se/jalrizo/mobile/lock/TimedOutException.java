/*
 * Lock exception with the response-timed-out return code, whose message gives the time getMessage
 * is called.
 */
package se.jalrizo.mobile.lock;

import java.util.Calendar;

public class TimedOutException extends LockException {
	private static final long serialVersionUID = 1;
	public TimedOutException() {
		super(LockConstants.RETURNCODE_RESPONSE_TIMED_OUT);
	}
	public String getMessage() {
		return "Timed out at " + Calendar.getInstance().getTime().toString();
	}
}
