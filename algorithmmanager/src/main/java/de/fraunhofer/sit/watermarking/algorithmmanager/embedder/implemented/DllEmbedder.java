package de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.ParameterPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;

/**
 * Embeds through the native library of the embedder-dll element, handing it the ordered
 * parameters as an argument list. JNI binds one library to this class per process, so the path
 * is static.
 */
public class DllEmbedder extends ParameterPrototype implements URIWatermarkEmbedder {

	private static String dllEmbedderPath;

	public static void setDllEmbedderPath(String dllEmbedderPath) {
		DllEmbedder.dllEmbedderPath = dllEmbedderPath;
	}

	@Override
	public void init() throws WatermarkException {
		loadLibrary(dllEmbedderPath);
	}

	@Override
	public void embed(URI cover, WatermarkMessage message, URI coverWatermarked, String key) throws WatermarkException {
		setEmbeddingInputs(cover, message, coverWatermarked, key);
		runEmbedder(buildArguments().toArray(new String[0]));
	}

	/**
	 * @return the output text of the library
	 * @throws WatermarkException
	 *             with the error text, if the library fails
	 */
	private native String runEmbedder(String[] arguments) throws WatermarkException;
}
