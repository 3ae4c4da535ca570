package de.fraunhofer.sit.watermarking.algorithmmanager.embedder;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;

/**
 * An embedder that reads the cover from one URI and writes the watermarked cover to another.
 */
public interface URIWatermarkEmbedder extends WatermarkEmbedder {

	void embed(URI cover, WatermarkMessage message, URI coverWatermarked, String key) throws WatermarkException;
}
