package de.fraunhofer.sit.watermarking.algorithmmanager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

/**
 * The algorithm root shipped in algorithms/, and covers for its stand-in algorithms.
 */
public final class ShippedRoot {

	public static final String MESSAGE = "101100111000111100001111";

	private ShippedRoot() {
	}

	public static String path() throws IOException {
		return new File("../algorithms").getCanonicalPath();
	}

	public static AlgorithmManager manager() throws Exception {
		AlgorithmManager.setAlgorithmRootAndUpdatesAlgorithms(path());
		return AlgorithmManager.getInstance();
	}

	/**
	 * Writes random raw 16-bit PCM, which carries no watermark.
	 */
	public static File writeCover(File file, int samples) throws IOException {
		byte[] pcm = new byte[2 * samples];
		new Random(samples).nextBytes(pcm);
		Files.write(file.toPath(), pcm);
		return file;
	}
}
