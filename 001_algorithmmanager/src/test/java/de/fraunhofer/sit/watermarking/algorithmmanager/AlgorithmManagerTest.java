package de.fraunhofer.sit.watermarking.algorithmmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
		assertEquals(Collections.emptyList(), manager.getAlgorithmsByMimeType("audio"));
		List<String> uriAlgorithms = new ArrayList<String>(manager.getAlgorithmNamesSuitableForURI());
		Collections.sort(uriAlgorithms);
		// Embedder and detector are both URI-based, so each name is listed twice.
		assertEquals(Arrays.asList("StubDll", "StubDll", "StubExe", "StubExe"), uriAlgorithms);
		assertEquals(Collections.emptyList(), manager.getAlgorithmNamesSuitableForStreams());
		// Without a log file path set, the log goes to log.txt in the first root.
		assertTrue(new File(ShippedRoot.path(), "log.txt").equals(new File(AlgorithmManager.getLogFilePath())));
		assertTrue(AlgorithmManager.areEmbedderParametersValid("StubExe"));
		assertFalse(AlgorithmManager.areDetectorParametersValid("Unknown"));
	}

	@Test
	public void checksMessageAgainstAllowedCharacters() throws Exception {
		Algorithm algorithm = ShippedRoot.manager().getAlgorithm("StubExe");
		assertTrue(algorithm.checkMessage(message(ShippedRoot.MESSAGE)));
		assertFalse(algorithm.checkMessage(message("10110011100011110000111")));
		assertFalse(algorithm.checkMessage(message("10110011100011110000111x")));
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
			AlgorithmManager.setAlgorithmRootAndUpdatesAlgorithms(folder.getRoot().getPath());
			fail("root without schema accepted");
		} catch (IllegalParameterException expected) {
		}
		assertEquals(ShippedRoot.path(), AlgorithmManager.getAlgorithmRoot());
	}

	@Test
	public void failsOnRootWithoutDescriptions() throws Exception {
		ShippedRoot.manager();
		File schema = new File(ShippedRoot.path(), "algoDescription.xsd");
		Files.copy(schema.toPath(), new File(folder.getRoot(), "algoDescription.xsd").toPath());
		folder.newFolder("empty");
		try {
			AlgorithmManager.setAlgorithmRootAndUpdatesAlgorithms(folder.getRoot().getPath());
			fail("root without descriptions accepted");
		} catch (WatermarkException expected) {
			assertTrue(expected.getMessage().startsWith("Were not able to parse any algorithm"));
		}
	}

	private static WatermarkMessage message(String text) {
		return new WatermarkMessage(text, new HashMap<String, String>(), "text");
	}
}
