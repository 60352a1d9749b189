/*
 * Answers a lock's login challenge with a server-issued temporary key. doServerAuthentication
 * sends a TemporaryKey request and blocks the caller until a response callback marks the request
 * answered, then hashes the challenge with the received key.
 */
package se.jalrizo.mobile.lock;

import java.util.Date;

import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.Session;
import se.jalrizo.mobile.dm80.ListRequest;
import se.jalrizo.mobile.lock.commands.LoginCommand;
import se.jalrizo.mobile.lock.util.Log;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.util.Base64;
import se.jalrizo.mobile.util.CalendarUtil;

public class SttLoginHelper implements LoginCommand.LoginHelper {
	public byte[] doServerAuthentication(Date queriedDate, byte[] challengeTokens, TBDN encryptedTBDN) {
		Log.debug("Asking for server authentication.");
		TemporaryKeyRequest request = new TemporaryKeyRequest(createTemporaryKeyRequestKey(encryptedTBDN, Session.get().getUserName(), queriedDate)) {
			public void onResponse(Object response) {
				if (response != null) {
					Log.debug("Received temporary lock key.");
					requestedTBDN = (TBDN) response;
				} else {
					Log.debug("Didn't receive temporary lock key.");
				}
				// Here this is the anonymous request, the same object the sending thread waits on,
				// so setting isAnswered and notifying under its lock wakes that thread.
				synchronized (this) {
					isAnswered = true;
					notify();
				}
			}
			// A refused key is an empty DataResponse, which comes without data.
			public void onResponse() {
				onResponse(null);
			}
			public void onFailureOrTimeout() {
				// The logout and alert run later on the worker; the waiting thread is released
				// right away either way.
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						Session.get().logoutUser();
						TitleBar.enableLoadingMode(false);
						TmAlerts.alert(Texts.ALERT_ERROR_FAILED_TO_GET_DATA);
						return true;
					}
				});

				synchronized (this) {
					isAnswered = true;
					notify();
				}
			}
			public String toString() {
				return "TemporaryKey";
			}
		};
		Dm80Handler.get().send(request);
		synchronized (request) {
			try {
				// The answer may have come before this wait started.
				while (!request.isAnswered) {
					request.wait();
				}
			} catch (InterruptedException ex) {
			}
		}

		if (request.requestedTBDN != null) {
			return request.requestedTBDN.hash(challengeTokens);
		} else {
			// Without a key the reply is 16 zero bytes, the same length as TBDN.hash's MD2 result.
			return new byte[16];
		}
	}

	public Date getDate() {
		return CalendarUtil.getTime();
	}

	public boolean isTimeSynchronizedWithServer() {
		return true;
	}

	private String createTemporaryKeyRequestKey(TBDN tbdn, String userName, Date timeOfRequest) {

		// Comma-separated, in order: lock address, formatted date-time, user name, Base64 of the
		// lock key code.
		StringBuffer result = new StringBuffer();
		result.append(tbdn.lockAddress());
		result.append(',');
		result.append(CalendarUtil.getDateTimeString(timeOfRequest));
		result.append(',');
		result.append(userName);
		result.append(',');
		result.append(Base64.encode(tbdn.lockKeyCode()));
		return result.toString();
	}

	class TemporaryKeyRequest extends ListRequest {
		TBDN requestedTBDN;
		boolean isAnswered;
		public TemporaryKeyRequest(String key) {
			super("TemporaryKey", key, "");
		}
	}
}
