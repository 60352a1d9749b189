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
	 * timeout is in milliseconds; the search is cancelled when it has passed.
	 */
	public void searchForLocks(int timeout) throws IOException;
	public void cancel();
}
