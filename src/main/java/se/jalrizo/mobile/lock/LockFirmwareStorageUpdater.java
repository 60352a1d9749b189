package se.jalrizo.mobile.lock;

import java.util.Enumeration;

import se.jalrizo.mobile.Dm80Handler;

public class LockFirmwareStorageUpdater {
	/**
	 * Fetches missing recommended firmware, asks for signatures if a lock that needs a version has
	 * none stored for it, then prunes stored data that is no longer needed.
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

		// Signatures are per lock, so a lock can lack one for firmware that is already stored.
		boolean isMissingSignatures = false;
		Enumeration versions = sttLockStorage.getNewRecommendedVersions();
		while (versions.hasMoreElements()) {
			String versionString = (String) versions.nextElement();
			Enumeration addresses = sttLockStorage.getLockAddressesThatNeedUpdateByVersion(versionString);
			while (addresses.hasMoreElements()) {
				isMissingSignatures |= !lockFirmwareStorage.containsSignature((String) addresses.nextElement(),
						FirmwareVersion.parse(versionString));
			}
		}
		if (isMissingSignatures) {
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
