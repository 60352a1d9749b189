/*
 * Each open overload builds a J2meBluetoothLockConnection, which connects inside its constructor.
 * open therefore blocks until connected and throws on failure or timeout, and any omitted timeouts
 * take that class's defaults.
 */
package se.jalrizo.mobile.lock.bt;

import java.io.IOException;

import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.LockConnector;
import se.jalrizo.mobile.lock.LockSearcher;

public class J2meBluetoothLockConnector implements LockConnector {
	public LockConnection open(String deviceIdentifier) throws IOException {
		return new J2meBluetoothLockConnection(deviceIdentifier);
	}

	public LockConnection open(String deviceIdentifier, int readTimeout) throws IOException {
		return new J2meBluetoothLockConnection(deviceIdentifier, readTimeout);
	}
	public LockConnection open(String deviceIdentifier, int readTimeout, int connectionTimeout) throws IOException {
		return new J2meBluetoothLockConnection(deviceIdentifier, readTimeout, connectionTimeout);
	}
	public void searchForLocks(LockSearcher.LockSearchEventListener listener, int timeout) throws IOException {
		// A new searcher is made for each call, tied to the given listener.
		J2meBluetoothLockSearcher lockSearcher = new J2meBluetoothLockSearcher(listener);
		lockSearcher.searchForLocks(timeout);
	}
}
