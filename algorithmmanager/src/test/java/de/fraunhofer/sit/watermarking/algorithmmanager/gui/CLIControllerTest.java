/*
 * Tests the command line end to end: run calls AlgorithmManager.main with the arguments and
 * captures what CLIController prints on standard output. The tests cover listing the algorithms of
 * a root, embedding followed by detection, the messages for input mistakes, an unknown algorithm
 * or parameter, and an invalid root. Each assertion compares the full output, with line ends
 * normalized.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.ShippedRoot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command line, through AlgorithmManager.main, with the shipped root.
 */
public class CLIControllerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void listsAlgorithmsOfRoot() throws Exception {
		// With only a root, CLIController prints the names it is notified of, one per line.
		assertEquals("StubDll\nStubExe\n", run("-root", ShippedRoot.path()));
	}

	@Test
	public void embedsThenDetects() throws Exception {
		File cover = ShippedRoot.writeCover(folder.newFile("cover.raw"), 3000);
		File marked = new File(folder.getRoot(), "marked.raw");
		// The cover and output are plain paths, and CLIController turns them into absolute file
		// URIs, so the report shows marked.toURI().
		assertEquals("Watermarked file written to: " + marked.toURI() + "\n", run("-root", ShippedRoot.path(), "-action", "embed",
				"-algorithm", "StubExe", "-cover", cover.getPath(), "-watermarkMessage", ShippedRoot.MESSAGE, "-cover_wm", marked.getPath()));
		assertEquals("Watermark found: " + ShippedRoot.MESSAGE + " (text) {}\n",
				run("-root", ShippedRoot.path(), "-action", "detect", "-algorithm", "StubExe", "-cover", marked.getPath()));
		// An additional parameter sets the value of the detector's configured messageLength.
		assertTrue(run("-root", ShippedRoot.path(), "-action", "detect", "-algorithm", "StubExe", "-cover", marked.getPath(),
				"-messageLength", "0").endsWith("The message length must be positive\n\n"));
		// With messageLength set to 24, the unmarked cover yields the no-watermark report.
		assertEquals("No watermark found.\n",
				run("-root", ShippedRoot.path(), "-action", "detect", "-algorithm", "StubExe", "-cover", cover.getPath(), "-messageLength", "24"));
	}

	@Test
	public void reportsInputMistakes() throws Exception {
		String root = ShippedRoot.path();
		File cover = ShippedRoot.writeCover(folder.newFile("cover.raw"), 100);
		String out = new File(folder.getRoot(), "out.raw").getPath();
		assertEquals("Please fill in all required fields.\n",
				run("-root", root, "-action", "embed", "-algorithm", "StubExe", "-cover", cover.getPath(), "-cover_wm", out));
		// fileURIOf maps the empty cover path to an empty string, which counts as a missing field.
		assertEquals("Please fill in all required fields.\n", run("-root", root, "-action", "detect", "-algorithm", "StubExe", "-cover", ""));
		// Without an action, CLIController first lists the root; algorithm and cover are still
		// left over, so it goes on with a null action and gets this prompt.
		assertEquals("StubDll\nStubExe\nPlease choose whether to embed or to detect.\n",
				run("-root", root, "-algorithm", "StubExe", "-cover", cover.getPath()));
		// The message is checked against the algorithm's pattern before embedding, and the report
		// includes that pattern.
		assertEquals("The algorithm does not allow this message: [01]{24}\n", run("-root", root, "-action", "embed", "-algorithm",
				"StubExe", "-cover", cover.getPath(), "-watermarkMessage", "hello", "-cover_wm", out));
		assertEquals("Unknown parameter: strength\n",
				run("-root", root, "-action", "detect", "-algorithm", "StubDll", "-cover", cover.getPath(), "-strength", "3"));
		assertEquals("Unknown algorithm: Nothing\n", run("-root", root, "-action", "detect", "-algorithm", "Nothing", "-cover", cover.getPath()));
		// An empty temporary folder is not accepted as a root.
		assertEquals("algorithmRoot is not valid.\n", run("-root", folder.getRoot().getPath()));
	}

	private static String run(String... args) throws Exception {
		PrintStream standardOutput = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// UTF-8 on both ends, with autoflush, so the captured bytes decode exactly as they were
		// printed.
		System.setOut(new PrintStream(output, true, "UTF-8"));
		try {
			AlgorithmManager.main(args);
		} finally {
			System.setOut(standardOutput);
		}
		// Line separators become \n so that the expectations also hold where the separator is
		// \r\n.
		return output.toString("UTF-8").replace(System.lineSeparator(), "\n");
	}
}
