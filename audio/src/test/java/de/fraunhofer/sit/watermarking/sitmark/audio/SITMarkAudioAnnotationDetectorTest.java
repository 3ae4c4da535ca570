/*
 * Tests the AudioAnnotation stream detector on raw PCM. Marked covers come from the shipped
 * StubExe embedder, and unmarked ones are seeded random bytes. The detector is reached through the
 * shipped root's AudioAnnotation algorithm, and separately through initWithoutAlgoman without any
 * root. Marked audio long enough must give MESSAGE together with score and CRC metadata; unmarked
 * or too short audio must give nothing.
 */
package de.fraunhofer.sit.watermarking.sitmark.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.StreamWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The detector over the stand-in wrapper library of stubs/, on covers marked by the stand-in
 * EXE algorithm of the shipped root.
 */
public class SITMarkAudioAnnotationDetectorTest {

	/**
	 * Same 24 digits as ShippedRoot.MESSAGE.
	 */
	private static final String MESSAGE = "101100111000111100001111";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AlgorithmManager manager;

	@Before
	public void useShippedRoot() throws Exception {
		// Loaded before every test, because the root is static state that other tests may have
		// changed.
		AlgorithmManager.setAlgorithmRootAndUpdatesAlgorithms(new File("../algorithms").getCanonicalPath());
		manager = AlgorithmManager.getInstance();
	}

	@Test
	public void detectsMarkedCoverThroughAlgorithmManager() throws Exception {
		// 30 * 1024 samples are 61440 bytes of PCM.
		List<WatermarkMessage> found = detect(managedDetector(), markedCover(30 * 1024));
		assertEquals(1, found.size());
		assertEquals(MESSAGE, found.get(0).toText());
		assertEquals("1.0", found.get(0).getMetadata().get("score"));
		// The CRC metadata is reported as exactly eight binary digits.
		assertTrue(found.get(0).getMetadata().get("CRC").matches("[01]{8}"));
	}

	@Test
	public void findsNothingBeforeTheTimeLimitEnds() throws Exception {
		// Unmarked audio ends before five seconds are read.
		assertTrue(detect(managedDetector(), cover("unmarked.raw", 30 * 1024)).isEmpty());
		// Marked audio shorter than MinimumFeedCalls frames never counts in full.
		assertTrue(detect(managedDetector(), markedCover(10 * 1024)).isEmpty());
	}

	@Test
	public void detectsAfterInitWithoutAlgoman() throws Exception {
		SITMarkAudioAnnotationDetector detector = new SITMarkAudioAnnotationDetector();
		// Set up without any algorithm root, yet it reads the same marked cover.
		detector.initWithoutAlgoman();
		List<WatermarkMessage> found = detect(detector, markedCover(30 * 1024));
		assertEquals(MESSAGE, found.get(0).toText());
	}

	private StreamWatermarkDetector managedDetector() {
		return manager.getAlgorithm("AudioAnnotation").getDetector(StreamWatermarkDetector.class);
	}

	private static List<WatermarkMessage> detect(StreamWatermarkDetector detector, File cover) throws Exception {
		// The stream is closed once detection has returned or thrown.
		try (InputStream in = new FileInputStream(cover)) {
			return detector.detect(in);
		}
	}

	private File cover(String name, int samples) throws Exception {
		byte[] pcm = new byte[2 * samples];
		// Seeded with the sample count, so a cover of a given size is the same on every run.
		new Random(samples).nextBytes(pcm);
		File cover = folder.newFile(name);
		Files.write(cover.toPath(), pcm);
		return cover;
	}

	private File markedCover(int samples) throws Exception {
		// The file name includes the sample count, so covers of different sizes in one test do not
		// overwrite each other.
		File marked = new File(folder.getRoot(), "marked" + samples + ".raw");
		WatermarkMessage message = new WatermarkMessage(MESSAGE, new HashMap<String, String>(), "text");
		manager.getAlgorithm("StubExe").getEmbedder(URIWatermarkEmbedder.class).embed(cover("cover" + samples + ".raw", samples).toURI(),
				message, marked.toURI(), "");
		return marked;
	}
}
