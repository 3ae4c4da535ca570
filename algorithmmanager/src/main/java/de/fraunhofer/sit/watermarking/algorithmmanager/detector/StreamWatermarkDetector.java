package de.fraunhofer.sit.watermarking.algorithmmanager.detector;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.InputStream;
import java.util.List;

/**
 * A detector that reads the watermarked medium from a stream.
 */
public interface StreamWatermarkDetector extends WatermarkDetector {

	/**
	 * @return the messages found, an empty list if there is none
	 */
	List<WatermarkMessage> detect(InputStream coverWatermarked, String key) throws WatermarkException;

	/**
	 * Detects without a key.
	 * 
	 * @return the messages found, an empty list if there is none
	 */
	List<WatermarkMessage> detect(InputStream coverWatermarked) throws WatermarkException;
}
