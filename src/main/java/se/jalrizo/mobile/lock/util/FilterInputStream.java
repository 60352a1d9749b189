package se.jalrizo.mobile.lock.util;

import java.io.InputStream;

/**
 * The lock layer's name for the shared filter stream.
 */
public class FilterInputStream extends se.jalrizo.mobile.util.FilterInputStream {

	/**
	 * Adds nothing; read() and close() go straight to the wrapped stream.
	 */
	public FilterInputStream(InputStream in) {
		super(in);
	}
}
