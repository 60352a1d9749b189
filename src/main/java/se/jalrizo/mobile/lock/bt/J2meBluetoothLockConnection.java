/*
 * Opens a Bluetooth serial link to a lock from its constructor and exposes it as a stream pair.
 * Commands are written and flushed to the output, and replies are read from an input limited by
 * the read timeout. Opening runs on a helper thread that retries while the caller waits on it.
 * close releases streams, connection and thread, and reopen repeats the opening.
 */
package se.jalrizo.mobile.lock.bt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import se.jalrizo.mobile.lock.LockConnection;
import se.jalrizo.mobile.lock.LockDataInputStream;
import se.jalrizo.mobile.lock.LockDataOutputStream;
import se.jalrizo.mobile.lock.TimedOutException;
import se.jalrizo.mobile.lock.commands.Command;
import se.jalrizo.mobile.lock.util.Log;

public class J2meBluetoothLockConnection extends LockConnection {
	/**
	 * Default timeout for waiting buffers to be filled from stream read operations on the lock connection.
	 */
	public static final int DEFAULT_READ_TIMEOUT = 15000; // milliseconds
	/**
	 * Default timeout time for opening connections.
	 */
	public static final int DEFAULT_CONNECTION_TIMEOUT = 30000; // milliseconds
	private String address;
	private StreamConnection connection;
	private DataOutputStream os;
	private DataInputStream is;
	/**
	 * Holds the last failure seen by the opening thread, which open rethrows when no connection
	 * was made.
	 */
	public IOException connectionEx;
	private int readTimeout;
	private int connectionTimeout;
	private Thread connectionThread;

	/**
	 * Device identifier should be "001122334455", not "0011-22-334455".
	 */
	public J2meBluetoothLockConnection(String deviceIdentifier) throws IOException {
		this(deviceIdentifier, DEFAULT_READ_TIMEOUT);
	}
	/**
	 * Device identifier should be "001122334455", not "0011-22-334455".
	 */
	public J2meBluetoothLockConnection(String deviceIdentifier, int readTimeout) throws IOException {
		this(deviceIdentifier, readTimeout, DEFAULT_CONNECTION_TIMEOUT);
	}

	/**
	 * Device identifier should be "001122334455", not "0011-22-334455".
	 */
	public J2meBluetoothLockConnection(String deviceIdentifier, int readTimeout, int connectionTimeout) throws IOException {
		this.address = deviceIdentifier;
		this.readTimeout = readTimeout;
		this.connectionTimeout = connectionTimeout;
		open();
	}
	public void writeRequest(Command command) throws IOException {
		command.writeToStream(os);
		// Flushing sends the whole command before any reply is read.
		os.flush();
	}
	public DataInputStream inputStream() {
		return is;
	}
	public void close() {
		// Each resource is closed in its own try, so one failure still lets the rest close. The
		// fields are then nulled, so a later open sees no connection.
		try {
			if (os != null)
				os.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			if (is != null)
				is.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		try {
			if (connection != null)
				connection.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		if (connectionThread != null) {
			try {
				connectionThread.interrupt();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		connection = null;
		is = null;
		os = null;
		connectionThread = null;
		Log.debug("Closed Bluetooth connection.");
	}
	public void reopen() throws IOException {
		open();
	}

	private void open() throws IOException {
		if (connection != null) {
			Log.debug("Connection already exists, closing this first.");
			close();
		}
		// RFCOMM URL on channel 1 of the address, with encryption and authentication off.
		final String connectionURL = "btspp://" + address + ":1;master=false;encrypt=false;authenticate=false";
		connectionThread = new Thread(new Runnable() {
			public void run() {
				// Retry opening until half of the connection timeout has passed.
				long endOfTime = System.currentTimeMillis() + connectionTimeout / 2;
				while (endOfTime > System.currentTimeMillis()) {
					try {
						Log.debug("Opening BT-connection..." + connectionURL);
						connection = (StreamConnection) Connector.open(connectionURL);
						connectionEx = null;
						Log.debug("Opened BT-connection.");
						break;
					} catch (IOException ex) {
						connectionEx = ex;
						Log.debug(ex.getMessage());
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex2) {
						}
					}
				}
				// The caller holds this monitor while starting the thread and releases it only
				// inside wait, so this notify cannot come before the wait begins.
				synchronized (J2meBluetoothLockConnection.this) {
					J2meBluetoothLockConnection.this.notify();
				}
			}
		});
		synchronized (this) {
			connectionThread.start();
			try {
				wait(connectionTimeout);
			} catch (InterruptedException ex) {
			}
		}
		// A stored failure is rethrown as is. With no failure and no connection the wait ran out,
		// so the still-running thread is interrupted and a timeout is thrown.
		if (connectionEx != null) {
			throw connectionEx;
		} else if (connection == null) {
			connectionThread.interrupt();
			throw new TimedOutException();
		}

		is = new DataInputStream(new LockDataInputStream(connection.openInputStream(), readTimeout));
		os = new DataOutputStream(new LockDataOutputStream(connection.openOutputStream()));
		Log.debug("Finished opening lock connection.");
	}
}
