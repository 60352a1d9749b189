package se.jalrizo.mobile.lock;

import java.util.Enumeration;

import se.jalrizo.mobile.Dm80Handler;

public class LockFirmwareStorageUpdater {
	/**
	 * Fetches missing recommended firmware, asks for signatures if any firmware is still missing,
	 * then prunes stored data that is no longer needed.
	 */
	public void update() {
		SttLockStorage sttLockStorage = SttLockStorage.get();
		LockFirmwareRecordStoreStorage lockFirmwareStorage = new LockFirmwareRecordStoreStorage();

		Enumeration newFirmware = sttLockStorage.getNewRecommendedVersions();
		while (newFirmware.hasMoreElements()) {
			String versionString = (String) newFirmware.nextElement();
			FirmwareVersion version = FirmwareVersion.parse(versionString);
			if (!lockFirmwareStorage.containsFirmware(version)) {
				LockFirmwareListRequest lockFirmwareListRequest = new LockFirmwareListRequest(version.toString(), lockFirmwareStorage);
				Dm80Handler.get().send(lockFirmwareListRequest);
			}
		}

		// Runs again after the downloads, so signatures are requested only if some firmware is
		// still missing.
		if (lockFirmwareStorage.isMissingRecommendedVersions(sttLockStorage.getNewRecommendedVersions())) {
			LockFirmwareSignatureListRequest sigRequest = new LockFirmwareSignatureListRequest(sttLockStorage,
					lockFirmwareStorage);
			Dm80Handler.get().send(sigRequest);
		}

		// When done - delete firmware and signatures that are no longer needed
		lockFirmwareStorage.deleteUnneededFirmware(sttLockStorage.getNewRecommendedVersions());
		// Signatures are kept only for locks that still need an update.
		lockFirmwareStorage.deleteUnneededSignatures(sttLockStorage.getLockAddressesThatNeedUpdate());
	}

	/** A noop, unless overridden */
	public void onSuccessfulUpdate(LockFirmwareStorage storage) {}
}
