/*
 * A lock command callback that logs each success and, on failure, logs the error code and shows an
 * alert whose text is chosen by that code, passing 10000 as the alert duration.
 */
package se.jalrizo.mobile.ui;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.lock.Lock;
import se.jalrizo.mobile.lock.LockCommandCallback;
import se.jalrizo.mobile.lock.LockConstants;

/** Logs lock operation results and alerts the user on failure. */
public class LockCommandCallbackWithErrorHandling implements LockCommandCallback {

    public void onSuccess(final Lock lock) {
    	EventLog.add("Succeded lock operation.");
    }
    
    public void onFailure(final int phoniroError) {
    	EventLog.addError("Failed lock operation, errorCode: " + phoniroError, null);
    	TmAlerts.alert(getErrorMsg(phoniroError), 10000);
    }

    private String getErrorMsg(final int phoniroError) {
        // Authentication failure and response timeout get their own texts; every other code gets
        // the unknown-error text.
        switch(phoniroError){
        case LockConstants.ERROR_AUTHENTICATION_FAILED:
            return Texts.ALERT_ERROR_NOT_AUTHORIZED;
        case LockConstants.RETURNCODE_RESPONSE_TIMED_OUT:
            return Texts.ALERT_ERROR_LOCK_TIMEOUT;
        default:
            return Texts.ALERT_ERROR_UKNOWN_LOCK_ERROR;
        }
    }
}
