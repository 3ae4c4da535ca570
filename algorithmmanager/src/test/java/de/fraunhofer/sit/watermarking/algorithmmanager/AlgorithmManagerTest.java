/*
 * Tests AlgorithmManager against the root that ShippedRoot names and against temporary roots built
 * from the shipped schema plus descriptions written by describe. The root lives in static state:
 * setAlgorithmRootAndUpdatesAlgorithms is static and getInstance hands back the manager over it.
 * So each test first loads the shipped root, and the @After method loads it again. A test that
 * switched to a temporary root therefore cannot leave later tests, in this class or others, on a
 * folder that TemporaryFolder deletes.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.fraunhofer.sit.watermarking.algorithmmanager.detector.WatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.WatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlgorithmManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Runs after every test, including failed ones, because the root is static and some tests
	 * replace it with the temporary folder.
	 */
	@After
	public void restoreShippedRoot() throws Exception {
		ShippedRoot.manager();
	}

	@Test
	public void listsAlgorithmsAndFindsThemByMimeType() throws Exception {
		AlgorithmManager manager = ShippedRoot.manager();
		// The audio annotation detector is not on this module's class path, so only its
		// description fails.
		assertEquals(Arrays.asList("StubDll", "StubExe"), manager.getAllAlgorithms());
		assertEquals(Arrays.asList("StubDll", "StubExe"), manager.getAlgorithmsByMimeType("audio/*"));
		assertEquals(Arrays.asList("StubDll", "StubExe"), manager.getAlgorithmsByMimeType("audio/L16"));
		assertEquals(Collections.emptyList(), manager.getAlgorithmsByMimeType("image/*"));
		// A bare top-level type without a slash matches nothing, not even the audio algorithms.
		assertEquals(Collections.emptyList(), manager.getAlgorithmsByMimeType("audio"));
		// Copied and sorted so the assertion does not depend on the order in which the manager
		// returns the names.
		List<String> uriAlgorithms = new ArrayList<String>(manager.getAlgorithmNamesSuitableForURI());
		Collections.sort(uriAlgorithms);
		// Embedder and detector are both URI-based, so each name is listed twice.
		assertEquals(Arrays.asList("StubDll", "StubDll", "StubExe", "StubExe"), uriAlgorithms);
		assertEquals(Collections.emptyList(), manager.getAlgorithmNamesSuitableForStreams());
		// Without a log file path set, the log goes to log.txt in the first root.
		assertTrue(new File(ShippedRoot.path(), "log.txt").equals(new File(AlgorithmManager.getLogFilePath())));
		// These validity checks are static and look algorithms up by name; an unknown name yields
		// false rather than an exception.
		assertTrue(AlgorithmManager.areEmbedderParametersValid("StubExe"));
		assertFalse(AlgorithmManager.areDetectorParametersValid("Unknown"));
	}

	@Test
	public void checksMessageAgainstAllowedCharacters() throws Exception {
		Algorithm algorithm = ShippedRoot.manager().getAlgorithm("StubExe");
		// MESSAGE has 24 binary digits, which fits the [01]{24} pattern that CLIControllerTest
		// shows for StubExe.
		assertTrue(algorithm.checkMessage(message(ShippedRoot.MESSAGE)));
		// Only 23 digits, one short of the pattern's fixed length.
		assertFalse(algorithm.checkMessage(message("10110011100011110000111")));
		// The right length of 24 characters, but the last one is not a binary digit.
		assertFalse(algorithm.checkMessage(message("10110011100011110000111x")));
		// An unclosed bracket is not a valid pattern, and checkMessage reports that as an
		// IllegalParameterException.
		algorithm.setRegex("[");
		try {
			algorithm.checkMessage(message("1"));
			fail("broken regex accepted");
		} catch (IllegalParameterException expected) {
		}
	}

	@Test
	public void refusesRootWithoutSchema() throws Exception {
		ShippedRoot.manager();
		try {
			// The empty temporary folder has no algoDescription.xsd, so the root is refused before
			// any description is read.
			AlgorithmManager.setAlgorithmRootAndUpdatesAlgorithms(folder.getRoot().getPath());
			fail("root without schema accepted");
		} catch (IllegalParameterException expected) {
		}
		// A refused root leaves the previous root in place.
		assertEquals(ShippedRoot.path(), AlgorithmManager.getAlgorithmRoot());
	}

	@Test
	public void failsOnRootWithoutDescriptions() throws Exception {
		ShippedRoot.manager();
		File schema = new File(ShippedRoot.path(), "algoDescription.xsd");
		// With the schema present, the root passes the first check and fails only because its
		// single subfolder holds no description.
		Files.copy(schema.toPath(), new File(folder.getRoot(), "algoDescription.xsd").toPath());
		folder.newFolder("empty");
		try {
			AlgorithmManager.setAlgorithmRootAndUpdatesAlgorithms(folder.getRoot().getPath());
			fail("root without descriptions accepted");
		} catch (WatermarkException expected) {
			assertTrue(expected.getMessage().startsWith("Were not able to parse any algorithm"));
		}
	}

	@Test
	public void newRootRefusesBrokenDescriptionAndKeepsNothingOfTheOldRoot() throws Exception {
		AlgorithmManager manager = ShippedRoot.manager();
		File schema = new File(ShippedRoot.path(), "algoDescription.xsd");
		Files.copy(schema.toPath(), new File(folder.getRoot(), "algoDescription.xsd").toPath());
		// Package prefix of the shipped implementation classes, completed in each description body
		// below.
		String implemented = "de.fraunhofer.sit.watermarking.algorithmmanager.";
		// No mediatypes, which the schema requires.
		describe("broken", "Broken", "");
		// A detector and an embedder without any ordered-param.
		describe("detect-only", "StubExe", "<mediatypes><mediatype>audio/L16</mediatype></mediatypes><detector><detector-class>"
				+ implemented + "detector.implemented.ExeDetector</detector-class><detector-exe path=\"PATH\"/></detector>");
		describe("embed-only", "EmbedOnly", "<mediatypes><mediatype>audio/L16</mediatype></mediatypes><embedder><embedder-class>"
				+ implemented + "embedder.implemented.ExeEmbedder</embedder-class><embedder-exe path=\"PATH\"/></embedder>");
		AlgorithmManager.setAlgorithmRootAndUpdatesAlgorithms(folder.getRoot().getPath());

		// The broken folder is missing from the list, and StubExe is now the detector-only
		// description written above.
		assertEquals(Arrays.asList("EmbedOnly", "StubExe"), manager.getAllAlgorithms());
		Algorithm detectOnly = manager.getAlgorithm("StubExe");
		// The shipped StubExe's embedder is gone with the old root.
		assertNull(detectOnly.getEmbedder(WatermarkEmbedder.class));
		// Without ordered-param elements, the parameter lists are empty rather than null.
		assertEquals(Collections.emptyList(), detectOnly.getDetector(WatermarkDetector.class).getOrderedParameters());
		assertEquals(Collections.emptyList(), manager.getAlgorithm("EmbedOnly").getEmbedder(WatermarkEmbedder.class).getOrderedParameters());
	}

	/**
	 * Writes folder/algoDescription.xml; PATH in the body stands for the stand-in executable.
	 */
	private void describe(String folderName, String algorithmName, String body) throws Exception {
		// newFolder fails if the folder already exists, so each description needs its own folder
		// name.
		File algorithmFolder = folder.newFolder(folderName);
		// The stub executable is built in stubs/target, a sibling of the shipped algorithms
		// folder.
		File stubwm = new File(ShippedRoot.path(), "../stubs/target/stubwm").getCanonicalFile();
		// The executable path in the description is written relative to the new algorithm folder.
		String path = algorithmFolder.toPath().relativize(stubwm.toPath()).toString();
		Files.write(new File(algorithmFolder, "algoDescription.xml").toPath(),
				("<algorithm name=\"" + algorithmName + "\">" + body.replace("PATH", path) + "</algorithm>").getBytes("UTF-8"));
	}

	private static WatermarkMessage message(String text) {
		// Empty metadata and the text type, as for every message in these tests.
		return new WatermarkMessage(text, new HashMap<String, String>(), "text");
	}
}
