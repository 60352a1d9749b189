/*
 * Hands out one shared Bluetooth lock connector, created when the class is first loaded.
 */
package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.lock.bt.J2meBluetoothLockConnector;

public class SttLockConnector {
	private static LockConnector onlyInstance = new J2meBluetoothLockConnector();

	public static LockConnector getInstance() {
		return onlyInstance;
	}
}
