package se.jalrizo.mobile.lock;

import java.io.IOException;

public interface LockConnector {
	/**
	 * Opens a connection to the lock at the given device address.
	 */
	public LockConnection open(String deviceAddress) throws IOException;

	public LockConnection open(String deviceAddress, int readTimeout) throws IOException;

	public LockConnection open(String deviceAddress, int readTimeout, int connectionTimeout) throws IOException;

	/**
	 * Results go to the listener; the search is cancelled after timeout milliseconds.
	 */
	public void searchForLocks(LockSearcher.LockSearchEventListener lockSearchEventListener, int timeout) throws IOException;
}
