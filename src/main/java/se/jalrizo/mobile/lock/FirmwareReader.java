package se.jalrizo.mobile.lock;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives access to one stored firmware image.
 */
public interface FirmwareReader {
	/** The image with its descriptor data, ready to be sent to a lock. */
	public Firmware firmware() throws IOException;

	/** A new stream over the decoded image, from its first byte. */
	public InputStream openStream() throws IOException;

	/** Length of the decoded image in bytes. */
	public int size();
}
