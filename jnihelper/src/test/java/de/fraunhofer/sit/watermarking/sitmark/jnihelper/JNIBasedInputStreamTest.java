/*
 * Tests JNIBasedInputStream's reading, end of stream, clamped skipping and mark/reset through
 * ArrayBasedInputStream, whose four-byte buffer forces refills.
 */
package de.fraunhofer.sit.watermarking.sitmark.jnihelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.fraunhofer.sit.watermarking.sitmark.jnihelper.example.ArrayBasedInputStream;

import java.util.Arrays;

import org.junit.Test;

/**
 * JNIBasedInputStream's rules, through the example subclass with a buffer of 4 bytes.
 */
public class JNIBasedInputStreamTest {

	/**
	 * 13 bytes, the last above 127, to check that read() returns it unsigned.
	 */
	private static final byte[] DATA = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, (byte) 200 };

	@Test
	public void readsAcrossRefillsUpToTheEnd() throws Exception {
		ArrayBasedInputStream in = new ArrayBasedInputStream(DATA, 4);
		byte[] read = new byte[20];
		// 11 bytes across refills of 4, 4 and 3, written from offset 1.
		assertEquals(11, in.read(read, 1, 11));
		assertArrayEquals(Arrays.copyOf(DATA, 11), Arrays.copyOfRange(read, 1, 12));
		assertEquals(2, in.available());
		assertEquals(11, in.read());
		assertEquals(200, in.read());
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(read));
	}

	@Test
	public void skipIsClampedAtBothEnds() throws Exception {
		ArrayBasedInputStream in = new ArrayBasedInputStream(DATA, 4);
		assertEquals(6, in.skip(6));
		assertEquals(6, in.read());
		// After skipping 6 and reading 1 the position is 7, so skip -100 stops at the start and
		// returns -7.
		assertEquals(-7, in.skip(-100));
		assertEquals(0, in.read());
		// From position 1, only 12 bytes remain.
		assertEquals(12, in.skip(100));
		assertEquals(-1, in.read());
	}

	@Test
	public void resetReturnsToTheMark() throws Exception {
		ArrayBasedInputStream in = new ArrayBasedInputStream(DATA, 4);
		in.skip(3);
		// A read limit of 0 still allows reset after the 6 bytes read below.
		in.mark(0);
		byte[] read = new byte[6];
		assertEquals(6, in.read(read));
		in.reset();
		assertEquals(3, in.read());
		assertEquals(4, in.read());
	}
}
