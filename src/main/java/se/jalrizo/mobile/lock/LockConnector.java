package se.jalrizo.mobile.lock;

import java.io.IOException;

public interface LockConnector {
	/**
	 * Opens a connection to the lock at the given device address.
	 */
	public LockConnection open(String deviceAddress) throws IOException;

	public LockConnection open(String deviceAddress, int timeout) throws IOException;

	public LockConnection open(String deviceAddress, int timeout, int connectionType) throws IOException;

	/**
	 * Results go to the listener; numberOfLocks is passed on as given.
	 */
	public void searchForLocks(LockSearcher.LockSearchEventListener lockSearchEventListener, int numberOfLocks) throws IOException;
}
