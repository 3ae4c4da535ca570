package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * A class or native library could not be loaded or instantiated.
 */
public class DynamicClassProcessingException extends WatermarkException {

	private static final long serialVersionUID = 1L;

	public DynamicClassProcessingException(String message) {
		super(message);
	}

	public DynamicClassProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
