/*
 * Receives the outcome of a lock session: upgrade success, or failure with a code, general
 * success, new log entries, and upgrade progress through ProgressObserver.
 */
package se.jalrizo.mobile.lock;

import se.jalrizo.mobile.lock.commands.UpgradeFirmwareCommand;

public interface LockUpgradeCallback extends UpgradeFirmwareCommand.ProgressObserver {
	public void onFirmwareUpgradeSuccess(FirmwareVersion newFirmwareVersion);
	public void onFirmwareUpgradeFailure(FirmwareVersion failedVersion, int code);
	public void onSuccess(Lock lockObject);
	public void onLogReceived(LogEntry[] newEntries);
}
