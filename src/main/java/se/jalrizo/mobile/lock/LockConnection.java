package se.jalrizo.mobile.lock;

import java.io.DataInputStream;
import java.io.IOException;

import se.jalrizo.mobile.lock.commands.Command;

/**
 * Base for a framed link to a lock; close() must leave the object usable so reopen() can restore
 * the link.
 */
public abstract class LockConnection {
	public abstract void writeRequest(Command command) throws IOException;

	public abstract DataInputStream inputStream();

	/** Closes the connection to the lock. Must be able to call reopen after calling this
	 * method. */
	public abstract void close();

	/** Re-opens the connection to the lock. */
	public abstract void reopen() throws IOException;
}
