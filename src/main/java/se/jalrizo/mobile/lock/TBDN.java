/*
 * Holds a time-limited lock key, made of the lock's address, its key code and a validity window.
 * It answers a lock's challenge by hashing the challenge tokens with that key code.
 */
package se.jalrizo.mobile.lock;

import java.util.Date;

import se.jalrizo.mobile.lock.util.MD2Digest;

public class TBDN {
	private Date fromDateTime, toDateTimeExclusive;
	private String lockAddress;
	private byte[] lockKeyCode;

	public TBDN(Date fromDateTimeInCurrentTimeZone, Date toDateTimeInCurrentTimeZoneExclusive, String lockAddress, byte[] lockKeyCode) {
		this.fromDateTime = fromDateTimeInCurrentTimeZone;
		this.toDateTimeExclusive = toDateTimeInCurrentTimeZoneExclusive;
		this.lockAddress = lockAddress;
		this.lockKeyCode = lockKeyCode;
	}

	public Date endOfValidPeriod() {
		return toDateTimeExclusive;
	}

	public String lockAddress() {
		return lockAddress;
	}

	public Date startOfValidPeriod() {
		return fromDateTime;
	}

	public byte[] lockKeyCode() {
		return lockKeyCode;
	}

	public byte[] hash(byte[] challengeTokens) {
		MD2Digest hashFunc = new MD2Digest();
		byte[] challengeResponse = new byte[hashFunc.getDigestSize()];
		// The key code goes in before the challenge tokens, and swapping them changes the digest.
		hashFunc.update(lockKeyCode, 0, lockKeyCode.length);
		hashFunc.update(challengeTokens, 0, challengeTokens.length);
		hashFunc.doFinal(challengeResponse, 0);

		return challengeResponse;
	}

	public boolean isDateWithinValidPeriod(Date date) {
		// The window is half-open, so with 10:00 to 12:00, 11:59 is valid and 12:00 is not.
		return date.getTime() >= fromDateTime.getTime() && date.getTime() < toDateTimeExclusive.getTime();
	}
}
