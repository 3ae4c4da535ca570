/*
 * Embeds by running an external executable whose path is set before init(). init() only checks
 * that the path is executable. Each embed() fills the cover, watermarkMessage, cover_wm and key
 * parameters and then runs the program with the ordered arguments.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.ParameterPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;

/**
 * Embeds by running the external executable of the embedder-exe element with the ordered
 * parameters as its arguments.
 */
public class ExeEmbedder extends ParameterPrototype implements URIWatermarkEmbedder {

	private String exeEmbedderPath;

	public void setExeEmbedderPath(String exeEmbedderPath) {
		this.exeEmbedderPath = exeEmbedderPath;
	}

	@Override
	public void init() throws WatermarkException {
		checkExecutable(exeEmbedderPath);
	}

	@Override
	public void embed(URI cover, WatermarkMessage message, URI coverWatermarked, String key) throws WatermarkException {
		setEmbeddingInputs(cover, message, coverWatermarked, key);
		// The program's standard output is dropped. A failed start or a nonzero exit code ends in
		// an IOOperationException.
		runExecutable(exeEmbedderPath, buildArguments());
	}
}
