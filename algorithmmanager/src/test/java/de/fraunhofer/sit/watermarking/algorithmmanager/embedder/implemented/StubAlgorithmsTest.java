package de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fraunhofer.sit.watermarking.algorithmmanager.Algorithm;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.ShippedRoot;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The EXE and DLL algorithms of the shipped root, over the stand-ins of stubs/.
 */
public class StubAlgorithmsTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void embedsAndDetectsWithExeAndDll() throws Exception {
		AlgorithmManager manager = ShippedRoot.manager();
		// A path with a space must stay one argument.
		File media = folder.newFolder("with space");
		// 5000 samples give a cover of 10000 bytes.
		File cover = ShippedRoot.writeCover(new File(media, "cover.raw"), 5000);
		for (String algorithmName : new String[] { "StubExe", "StubDll" }) {
			Algorithm algorithm = manager.getAlgorithm(algorithmName);
			File marked = new File(media, algorithmName + ".raw");
			WatermarkMessage message = new WatermarkMessage(ShippedRoot.MESSAGE, new HashMap<String, String>(), "text");
			algorithm.getEmbedder(URIWatermarkEmbedder.class).embed(cover.toURI(), message, marked.toURI(), "");
			// Embedding keeps the size of the cover.
			assertEquals(cover.length(), marked.length());

			URIWatermarkDetector detector = algorithm.getDetector(URIWatermarkDetector.class);
			List<WatermarkMessage> found = detector.detect(marked.toURI(), "");
			assertEquals(1, found.size());
			// toText gives back the same 24 digits that were embedded.
			assertEquals(ShippedRoot.MESSAGE, found.get(0).toText());
			// The unmarked cover gives an empty list, not an exception.
			assertTrue(detector.detect(cover.toURI(), "").isEmpty());
		}
	}

	@Test
	public void failedRunEndsInWatermarkException() throws Exception {
		AlgorithmManager manager = ShippedRoot.manager();
		for (String algorithmName : new String[] { "StubExe", "StubDll" }) {
			URIWatermarkDetector detector = manager.getAlgorithm(algorithmName).getDetector(URIWatermarkDetector.class);
			try {
				detector.detect(new File(folder.getRoot(), "missing.raw").toURI(), "");
				fail(algorithmName + " read a missing file");
			} catch (WatermarkException expected) {
				// The exception message is passed along so that a failing assertion shows what the
				// run actually reported.
				assertTrue(expected.getMessage(), expected.getMessage().contains("Can not read"));
			}
		}
	}

	@Test
	public void initRefusesMissingOrNonExecutableFile() throws Exception {
		ExeEmbedder embedder = new ExeEmbedder();
		// Both a null path and a plain file created without execute permission must fail at init,
		// not later at embed time.
		for (String path : new String[] { null, folder.newFile("not-executable").getPath() }) {
			embedder.setExeEmbedderPath(path);
			try {
				embedder.init();
				fail("accepted as executable: " + path);
			} catch (WatermarkException expected) {
			}
		}
	}
}
