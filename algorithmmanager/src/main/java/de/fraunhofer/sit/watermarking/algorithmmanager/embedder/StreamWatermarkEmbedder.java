package de.fraunhofer.sit.watermarking.algorithmmanager.embedder;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An embedder that reads the cover from a stream and writes the watermarked cover to another.
 */
public interface StreamWatermarkEmbedder extends WatermarkEmbedder {

	void embed(InputStream cover, WatermarkMessage message, OutputStream coverWatermarked, String key) throws WatermarkException;
}
