package se.jalrizo.mobile.lock;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import se.jalrizo.mobile.lock.util.FilterInputStream;
import se.jalrizo.mobile.lock.util.Log;

/** An InputStream that waits to read a complete command message before returning any data of it. */
public class LockDataInputStream extends FilterInputStream {
	private static final int END_OF_FILE = -1;
	private InputStream msgStream;
	private boolean isReadFinished;
	private long readTimeLimit;
	private int readTimeout;

	/**
	 * readTimeout is in milliseconds and limits the reading of each single message.
	 */
	public LockDataInputStream(InputStream is, int readTimeout) throws IOException {
		super(is);
		this.readTimeout = readTimeout;
	}

	public int read() throws IOException {
		// A new frame is read only once the current message is used up, so a read may block on the
		// next frame.
		if(msgStream == null || (msgStream.available() == 0)) {
			msgStream = readEntireMsg();
		}

		return msgStream.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
		// Stops early at end of message data and reports the bytes copied so far.
		for(int i = off; i < off + len; ++i) {
			int c = read();
			if(c == END_OF_FILE) {
				if(i == off) {
					return END_OF_FILE;
				} else {
					return i - off;
				}
			}

			b[i] = (byte) (c & 0xFF);
		}

		return len;
	}

	private boolean isReadTimedOut() {
		return System.currentTimeMillis() > readTimeLimit;
	}

	/**
	 * Reads one frame up to END_OF_FRAME, drops markers, undoes escaping and checks the trailing
	 * checksum byte. Throws TimedOutException if the time limit passes first.
	 */
	private InputStream readEntireMsg() throws IOException {
		int c;
		int lastChar = -1;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		Log.debug("Reading entire msg...");

		readTimeLimit = System.currentTimeMillis() + readTimeout;
		isReadFinished = false;

		// Watchdog thread: on timeout it closes the underlying stream, which ends a read blocked on
		// a silent lock, and stops once isReadFinished is set.
		new Thread(new Runnable() {
			public void run() {
				while(!isReadFinished) {
					if(isReadTimedOut()) {
						try {
							in.close();
						} catch(IOException e) {}
						return;
					}
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {}
				}
			}
		}).start();

		try {
			while(!isReadTimedOut()) {
				c = in.read();
				Log.debugByte(c);

				if(c == END_OF_FILE) {
					throw new EOFException("Unexpected EOF.");
				} else if((c == LockConstants.START_OF_FRAME) || (c == LockConstants.ESCAPE_CHAR)) {
					// Frame markers and escape characters are not part of the data
				} else if(c == LockConstants.END_OF_FRAME) {
					Log.debug("---");

					byte[] data = buffer.toByteArray();
					assertCorrectChecksum(data);
					// Leaves out the last byte, which is the checksum.
					return new ByteArrayInputStream(data, 0, buffer.size() - 1);
				} else {
					int b = c;
					if(lastChar == LockConstants.ESCAPE_CHAR) {
						// The byte after ESCAPE_CHAR was XORed with 0x20 on send; XOR again gives
						// the raw value.
						b = c ^ 0x20;
					}
					buffer.write(b);
				}
				lastChar = c;
			}
		} catch(IOException e) {
			// A read ended by the watchdog's close is the timeout, not a broken link.
			if(!isReadTimedOut()) {
				throw e;
			}
		} finally {
			isReadFinished = true;
		}
		throw new TimedOutException();
	}

	/**
	 * The last byte must equal the low 8 bits of the sum of all bytes before it; e.g. 0x90 + 0x80
	 * = 0x110 gives checksum 0x10.
	 */
	private void assertCorrectChecksum(byte[] data) throws IOException {
		int sum = 0;
		int expectedSum = data[data.length - 1] & 0xFF;

		for(int i = 0; i < data.length - 1; ++i) {
			int byteAsInt = data[i] & 0xFF;
			sum += byteAsInt;
		}
		if((sum % 256) != expectedSum) {
			throw new IOException("Bad checksum. Summed " + (sum % 256) + " expected " + expectedSum);
		}
	}

	/**
	 * Reads byte by byte, so it may block on further frames and counts bytes past end of stream as
	 * skipped.
	 */
	public long skip(int n) throws IOException {
		int skipped = 0;
		while(skipped < n) {
			read();
			++skipped;
		}
		return skipped;
	}

	public int available() throws IOException {
		return msgStream == null ? 0 : msgStream.available();
	}

}
