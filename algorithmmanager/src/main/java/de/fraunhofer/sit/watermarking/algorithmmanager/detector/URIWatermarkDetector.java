package de.fraunhofer.sit.watermarking.algorithmmanager.detector;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;
import java.util.List;

/**
 * A detector that reads the watermarked medium from a URI.
 */
public interface URIWatermarkDetector extends WatermarkDetector {

	/**
	 * @return the messages found, an empty list if there is none
	 */
	List<WatermarkMessage> detect(URI coverWatermarked, String key) throws WatermarkException;
}
