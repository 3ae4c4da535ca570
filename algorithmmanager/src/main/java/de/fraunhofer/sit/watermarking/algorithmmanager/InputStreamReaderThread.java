package de.fraunhofer.sit.watermarking.algorithmmanager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Klasse zum Auslesen des von einem externen Programm produzierten (Fehler-)Outputs.
 */
public class InputStreamReaderThread extends Thread {

	private final boolean displayOutput;
	private final boolean storeOutput;
	private final InputStreamReader isr;
	private final BufferedReader br;
	private String output = null;

	/**
	 * Getter fuer output.
	 * 
	 * @return output
	 */
	public String getOutput() {
		// Null until run() finishes without an IOException, and "" when storeOutput is false. Call
		// join() first so the value is visible to the caller.
		return output;
	}

	/**
	 * Konstruktor.
	 * 
	 * @param is
	 *            InputStream
	 * @param displayOutput
	 *            Soll Output angezeigt werden?
	 */
	public InputStreamReaderThread(final InputStream is, final boolean displayOutput) {
		// This constructor never stores output; it can only print it.
		isr = new InputStreamReader(is);
		br = new BufferedReader(isr);
		this.displayOutput = displayOutput;
		this.storeOutput = false;
	}

	/**
	 * Konstruktor.
	 * 
	 * @param is
	 *            InputStream
	 * @param displayOutput
	 *            Soll Output angezeigt werden?
	 * @param storeOutput
	 *            Soll Output gespeichert werden? ACHTUNG zu grosse Outputs
	 *            koennen Out Of Memory-Exceptions werfen!
	 */
	public InputStreamReaderThread(final InputStream is, final boolean displayOutput, final boolean storeOutput) {
		isr = new InputStreamReader(is);
		br = new BufferedReader(isr);
		this.displayOutput = displayOutput;
		this.storeOutput = storeOutput;
	}

	/**
	 * Reads line by line until end of stream, decoding with the platform charset. Stored lines end
	 * in the platform line separator, e.g. "\r\n" on Windows.
	 */
	@Override
	public void run() {
		try {
			final StringBuilder output = new StringBuilder();
			final String lineSeparator = System.getProperty("line.separator");
			String line;
			while ((line = br.readLine()) != null) {
				if (storeOutput) {
					output.append(line).append(lineSeparator);
				}
				if (displayOutput) {
					System.out.println(line);
				}
			}
			this.output = output.toString();
		} catch (final IOException e) {
			e.printStackTrace();
		}
	}
}
