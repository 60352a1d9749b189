package se.jalrizo.mobile.lock;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * A firmware image for one lock: the version, the lock's own 16-byte signature for it, the
 * checksum from TES and the largest chunk the lock takes in one write. The image itself is read
 * through the FirmwareReader each time chunks are asked for.
 */
public class Firmware {
	/**
	 * Hands out the image in consecutive chunks of at most getMaxChunkLength() bytes; only the last
	 * chunk may be shorter.
	 */
	public interface ChunkEnumeration extends Enumeration {
		public byte[] nextChunk() throws IOException;

		/** Offset of the next chunk, which is the number of bytes handed out so far. */
		public int getCurrentDataIndex();

		public int getMaxChunkLength();
	}

	private FirmwareReader reader;
	private FirmwareVersion version;
	private byte[] signature;
	private int checksum;
	private int maxChunkLength;

	public Firmware(FirmwareReader reader, FirmwareVersion version, byte[] signature, int checksum, int maxChunkLength) {
		this.reader = reader;
		this.version = version;
		this.signature = signature;
		this.checksum = checksum;
		this.maxChunkLength = maxChunkLength;
	}

	public int size() {
		return reader.size();
	}

	/**
	 * Opens a new stream over the image; the stream is closed when the last chunk has been read.
	 */
	public Enumeration chunks() throws IOException {
		final InputStream is = reader.openStream();
		return new ChunkEnumeration() {
			private int dataIndex = 0;

			public boolean hasMoreElements() {
				return dataIndex < size();
			}

			public Object nextElement() {
				try {
					return nextChunk();
				} catch (IOException e) {
					// Enumeration methods can't throw checked exceptions; only the message is
					// carried over.
					throw new RuntimeException(e.getMessage());
				}
			}

			public byte[] nextChunk() throws IOException {
				// Every chunk is maxChunkLength bytes but the last: 1000 bytes with 256 give 256,
				// 256, 256 and 232. maxChunkLength must be positive, or dataIndex never moves.
				byte[] chunk = new byte[Math.min(maxChunkLength, size() - dataIndex)];
				int read = 0;
				// InputStream.read may return fewer bytes than asked, so reading goes on until the
				// chunk is full.
				while (read < chunk.length) {
					int count = is.read(chunk, read, chunk.length - read);
					if (count < 0) {
						throw new IOException("Firmware image ended at " + (dataIndex + read) + " of " + size());
					}
					read += count;
				}
				dataIndex += chunk.length;
				if (dataIndex >= size()) {
					is.close();
				}
				return chunk;
			}

			public int getCurrentDataIndex() {
				return dataIndex;
			}

			public int getMaxChunkLength() {
				return maxChunkLength;
			}
		};
	}

	/**
	 * The descriptor sent with the upgrade command: the version text (writeUTF), the image size
	 * (int), the checksum (int) and the 16 signature bytes.
	 */
	public void writeDescriptorToStream(DataOutputStream os) throws IOException {
		// writeUTF puts a two-byte length before the text.
		os.writeUTF(version.toString());
		os.writeInt(size());
		os.writeInt(checksum);
		// Only the first 16 bytes of signature are sent; it must hold at least 16.
		os.write(signature, 0, 16);
	}
}
