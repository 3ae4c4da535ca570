package de.fraunhofer.sit.watermarking.algorithmmanager;

import java.util.Map;

/**
 * A message to embed, or one that a detector found, with the detector's metadata (e.g. a score).
 */
public class WatermarkMessage {
	private final String message;
	private final Map<String, String> metadata;
	private final String type;

	/**
	 * @param message
	 *            text of the message, e.g. "0110" for a binary message
	 * @param metadata
	 *            additional information by name, e.g. "score"
	 * @param type
	 *            kind of the message text, e.g. "text" or "binary"
	 */
	public WatermarkMessage(String message, Map<String, String> metadata, String type) {
		this.message = message;
		this.metadata = metadata;
		this.type = type;
	}

	public String toText() {
		return message;
	}

	public Map<String, String> getMetadata() {
		return metadata;
	}

	public String getType() {
		return type;
	}

	/**
	 * Gives the 8 bits of a byte as '0' and '1', most significant bit first, e.g. 5 gives
	 * "00000101".
	 */
	public static String byte2bits(byte b) {
		StringBuilder bits = new StringBuilder(8);
		for (int i = 7; i >= 0; i--) {
			bits.append((b >> i) & 1);
		}
		return bits.toString();
	}
}
