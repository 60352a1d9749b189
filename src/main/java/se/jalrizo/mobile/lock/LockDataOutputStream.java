package se.jalrizo.mobile.lock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import se.jalrizo.mobile.lock.util.Log;

/** An implementation of OutputStream that writes the data to the underlying
 * OutputStream surrounded by SLIP style frame markers, converting the data to
 * ensure that it does not contain any frame markers. */
public class LockDataOutputStream extends OutputStream {

	private OutputStream os;
	private ByteArrayOutputStream bos = new ByteArrayOutputStream();
	boolean isStartOfFrameSent;
	boolean escapeNextChar;
	int checkSum;

	public LockDataOutputStream(OutputStream os) {
		this.os = os;
	}


	/** Accumulates bytes in a buffer, ready to write them out with a flush */
	public void write(int b) throws IOException {
		// Bytes accumulate in bos and reach os only on flush, which closes the current frame.
		b = b & 0xFF;

		// The first byte after a flush opens a new frame and resets the checksum.
		if(!isStartOfFrameSent) {
			writeByte(LockConstants.START_OF_FRAME);
			isStartOfFrameSent = true;
			checkSum = 0;
		}

		// The checksum uses the unescaped byte, matching the check in LockDataInputStream.
		checkSum += b;

		if((b == LockConstants.ESCAPE_CHAR) || (b == LockConstants.START_OF_FRAME) || (b == LockConstants.END_OF_FRAME)) {
			writeByte(LockConstants.ESCAPE_CHAR);
			b = b ^ 0x20;
		}

		writeByte(b);
	}

	public void flush() throws IOException {
		if(isStartOfFrameSent) {
			// Sent through write() so the checksum byte is escaped too when needed; it is added to
			// checkSum after it has been captured.
			write(checkSum % 256);
			writeByte(LockConstants.END_OF_FRAME);
			isStartOfFrameSent = false;
		}

		// Flushing with no pending frame still sends whatever bos holds, which may be nothing.
		os.write(bos.toByteArray());
		bos.reset();
		os.flush();
	}

	private void writeByte(int b) throws IOException {
		Log.debugByte(b);
		bos.write(b);
	}

	public void close() throws IOException {
		os.close();
	}

}
