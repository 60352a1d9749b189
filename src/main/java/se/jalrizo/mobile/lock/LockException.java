/*
 * An IOException that carries an int code from getCode, or -1 when it is built from a message
 * alone.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;

public class LockException extends IOException {
	private static final long serialVersionUID = 1L;
	public static final int LOCKEXCEPTION_HARDWARE_UNAVAILABLE = 1;
	int exceptionCode;

	public int getCode() {
		return exceptionCode;
	}

	public LockException(int exceptionCode) {
		super("Error code: " + exceptionCode);
		this.exceptionCode = exceptionCode;
	}
	public LockException(String msg) {
		super(msg);
		this.exceptionCode = -1;
	}

}
