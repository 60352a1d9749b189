package se.jalrizo.mobile.lock;

import java.io.IOException;

public interface LockSearcher {
	public static interface LockSearchEventListener {
		public void onLogEvent(String message);
		public void onLockFound(String deviceAddress);
		public void onSearchCompleted();
		public void onSearchFailed(int resultCode);
	}

	public void setEventListener(LockSearchEventListener listener);
	/**
	 * searchDurationInSec is in seconds.
	 */
	public void searchForLocks(int searchDurationInSec) throws IOException;
	public void cancel();
}
