/*
 * Provides one firmware version from lock firmware storage, both as a Firmware object and as a
 * Base64-decoded byte stream. The size is measured once, in the constructor, by reading the whole
 * decoded stream.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;
import java.io.InputStream;

import se.jalrizo.mobile.util.Base64InputStream;

public class SttLockFirmwareReader implements FirmwareReader {
	private FirmwareVersion version;
	private LockFirmwareStorage firmwareStorage;
	private int firmwareSize = -1;
	private byte[] signature;

	public SttLockFirmwareReader(FirmwareVersion version, byte[] signature, LockFirmwareStorage firmwareStorage) {
		this.version = version;
		this.signature = signature;
		this.firmwareStorage = firmwareStorage;
		// Counts decoded bytes. If reading fails partway, the count reached so far becomes the
		// size.
		firmwareSize = getFirmwareSize();
	}

	private int getFirmwareSize() {
		int size = 0;
		InputStream is = null;
		try {
			is = openStream();
			while (is.read() != -1) {
				size++;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		return size;
	}

	@Override
	public Firmware firmware() throws IOException {
		return new Firmware(this, version, signature, firmwareStorage.getChecksum(version.toString()), 128);
	}

	@Override
	public InputStream openStream() throws IOException {
		// Each call opens a fresh stream from the start of the stored data.
		return new Base64InputStream(firmwareStorage.getLockFirmwareInputStream(version.toString()));
	}

	@Override
	public int size() {
		return firmwareSize;
	}
}
