/*
 * An IOException that wraps another exception, taking its message from it and printing the wrapped
 * stack trace before its own.
 */
package se.jalrizo.mobile.lock;

import java.io.IOException;

@SuppressWarnings("serial")
public class StorageException extends IOException {
	Exception innerException;

	public StorageException(Exception innerException) {
		this.innerException = innerException;
	}

	@Override
	public String getMessage() {
		return innerException.getMessage();
	}

	@Override
	public void printStackTrace() {
		innerException.printStackTrace();
		super.printStackTrace();
	}
}
