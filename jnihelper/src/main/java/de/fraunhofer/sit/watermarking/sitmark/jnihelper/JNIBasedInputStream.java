/*
 * Presents data supplied window by window by a subclass as a seekable InputStream. The absolute
 * read position is globalBufferStartPos plus the buffer's own position. Reads copy from the buffer
 * and, once it is drained, call fillBuffer at the current absolute position, then continue. mark,
 * reset and skip all go through position, which clamps the target to the range from 0 to
 * watermarkedDataLength and then either moves inside the loaded buffer or refills it.
 */
package de.fraunhofer.sit.watermarking.sitmark.jnihelper;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * An abstract class for a buffered input stream.
 *
 */
public abstract class JNIBasedInputStream extends InputStream {

	static Logger logger = Logger.getLogger(JNIBasedInputStream.class.getCanonicalName());

	/**
	 * Default buffer size for file access.
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 1024;

	/**
	 * Current buffer size.
	 */
	public static int BUFFER_SIZE = DEFAULT_BUFFER_SIZE;

	/**
	 * Buffer containing all or parts of the data.
	 */
	protected ByteBuffer watermarkedDataBuffer = null;

	/**
	 * The absolute position in the file where the buffer starts.
	 */
	protected long globalBufferStartPos = 0L;

	/**
	 * Position in stream for mark/reset.
	 */
	protected long markedPosition = 0L;

	/**
	 * Number of bytes of watermarked data.
	 */
	protected long watermarkedDataLength = 0L;


	/**
	 * read and position call this with an absolute position and then read from the buffer's
	 * current position, so loading must leave getGlobalPosition() equal to the requested position.
	 */
	protected abstract void fillBuffer(long position) throws JNIHelperException;


	@Override
	@Deprecated
	public int read() throws IOException {
		byte[] currentByte = new byte[1];
		// A negative result occurs only when the current position is at or past
		// watermarkedDataLength.
		if (read(currentByte, 0, 1) < 0) {
			return -1;
		}
		// Masking maps the signed byte to 0..255, so a byte of -1 returns 255 rather than the
		// end-of-stream value.
		return currentByte[0] & 0xFF;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		// The request is capped at the bytes left, so asking for 100 with 40 left copies 40.
		int availableBytes = determineNumberOfBytesToRead(len);

		// The bounds check uses the capped count, so an oversized len alone does not throw.
		if (off + availableBytes > b.length) {
			throw new IndexOutOfBoundsException("Cannot fit " + availableBytes + " available bytes starting at offset "
					+ off + " into given buffer of length " + b.length);
		}

		// check if we can read at all
		if (getGlobalPosition() >= watermarkedDataLength) {
			return -1;
		}

		int alreadyReadBytes = 0;
		int currentPosition = off;
		while (alreadyReadBytes < availableBytes) {

			int currentlyAvailableBytes = availableBytes - alreadyReadBytes;

			int remainingBytesFromBuffer = watermarkedDataBuffer.remaining();
			// If the request exceeds what the buffer still holds, the rest of the buffer is copied
			// and the buffer is refilled before the loop continues.
			if (currentlyAvailableBytes > remainingBytesFromBuffer) {
				watermarkedDataBuffer.get(b, currentPosition, remainingBytesFromBuffer);
				currentPosition += remainingBytesFromBuffer;
				alreadyReadBytes += remainingBytesFromBuffer;

				try {
					// After draining, getGlobalPosition() points at the first byte not yet copied.
					fillBuffer(getGlobalPosition());
				} catch (JNIHelperException e) {
					throw new IOException(e);
				}
			} else {
				// we can read to the requested end
				watermarkedDataBuffer.get(b, currentPosition, currentlyAvailableBytes);
				alreadyReadBytes += currentlyAvailableBytes;
				break;
			}
		}

		// Returns 0 when len is 0 and data remains.
		return alreadyReadBytes;
	}

	@Override
	public int available() throws IOException {
		long availableBytesAsLong = watermarkedDataLength - getGlobalPosition();
		// Clamped because the remaining length is a long but the result must be an int.
		if (availableBytesAsLong > Integer.MAX_VALUE) {
			return Integer.MAX_VALUE;
		} else {
			return (int) availableBytesAsLong;
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
	}

	@Override
	public synchronized void mark(int readlimit) {
		// readlimit is ignored and the mark is absolute, so reset still works after any number of
		// refills.
		markedPosition = globalBufferStartPos + watermarkedDataBuffer.position();
	}

	@Override
	public boolean markSupported() {
		return true;
	}

	@Override
	public synchronized void reset() throws IOException {
		position(markedPosition);
	}

	@Override
	public long skip(long n) throws IOException {
		long oldPosition = getGlobalPosition();
		// The target is clamped, so skipping 10 with 4 left moves 4, and a negative n moves
		// backward but not below 0.
		position(oldPosition + n);

		return getGlobalPosition() - oldPosition;
	}

	protected void position(long position) throws IOException {
		long pos = checkPosition(position);
		// This path moves only within the loaded window. Any other target triggers a reload.
		if (pos >= globalBufferStartPos && pos < globalBufferStartPos + watermarkedDataBuffer.remaining()) {
			watermarkedDataBuffer.position((int) (pos - globalBufferStartPos));
		} else {
			try {
				fillBuffer(pos);
			} catch (WatermarkException e) {
				// Catching WatermarkException also covers JNIHelperException, its subclass.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Clamps the position: for example, -5 becomes 0 and length+3 becomes length.
	 */
	protected long checkPosition(long position) {
		if (position < 0) {
			logger.fine("Negative positions are invalid. Setting position to 0");
			return 0;
		} else {
			if (position > watermarkedDataLength) {
				logger.fine("Position larger then total length. Setting to length=" + watermarkedDataLength);
				return watermarkedDataLength;
			} else {
				return position;
			}
		}
	}

	protected long getGlobalPosition() {
		return globalBufferStartPos + watermarkedDataBuffer.position();
	}

	private int determineNumberOfBytesToRead(int len) {
		int availableBytes;
		long availableBytesAsLong = watermarkedDataLength - getGlobalPosition();
		if (availableBytesAsLong > Integer.MAX_VALUE) {
			availableBytes = Integer.MAX_VALUE;
		} else {
			availableBytes = (int) availableBytesAsLong;
		}

		return Math.min(len, availableBytes);
	}

}
