package de.fraunhofer.sit.watermarking.sitmark.jnihelper.example;

import de.fraunhofer.sit.watermarking.sitmark.jnihelper.JNIBasedInputStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Example of a JNIBasedInputStream: an in-memory array stands for the native side, which fills a
 * direct buffer smaller than the data, so reading refills it.
 */
public class ArrayBasedInputStream extends JNIBasedInputStream {

	private final byte[] nativeData;

	public ArrayBasedInputStream(byte[] nativeData, int bufferSize) {
		this.nativeData = nativeData;
		this.watermarkedDataLength = nativeData.length;
		this.watermarkedDataBuffer = ByteBuffer.allocateDirect(bufferSize);
		fillBuffer(0);
	}

	/**
	 * Copies the data from the position on into the buffer, as far as it holds, and records where
	 * the buffer starts.
	 */
	@Override
	protected void fillBuffer(long position) {
		int start = (int) position;
		watermarkedDataBuffer.clear();
		watermarkedDataBuffer.put(nativeData, start, Math.min(watermarkedDataBuffer.capacity(), nativeData.length - start));
		watermarkedDataBuffer.flip();
		globalBufferStartPos = start;
	}

	public static void main(String[] args) throws IOException {
		byte[] data = "The quick brown fox jumps over the lazy dog.".getBytes(StandardCharsets.US_ASCII);
		try (ArrayBasedInputStream in = new ArrayBasedInputStream(data, 8)) {
			byte[] word = new byte[9];
			System.out.println("read 9:        " + text(word, in.read(word)));
			System.out.println("skip 6:        " + in.skip(6));
			in.mark(0);
			System.out.println("read 5:        " + text(word, in.read(word, 0, 5)));
			in.reset();
			System.out.println("reset, read 5: " + text(word, in.read(word, 0, 5)));
			System.out.println("skip -100:     " + in.skip(-100));
			System.out.println("skip 100:      " + in.skip(100));
			System.out.println("read at end:   " + in.read(word));
		}
	}

	private static String text(byte[] bytes, int length) {
		return "\"" + new String(Arrays.copyOf(bytes, length), StandardCharsets.US_ASCII) + "\"";
	}
}
