package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * An XML or schema file could not be processed.
 */
public class XMLProcessingException extends WatermarkException {

	private static final long serialVersionUID = 1L;

	public XMLProcessingException(String message) {
		super(message);
	}

	public XMLProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
