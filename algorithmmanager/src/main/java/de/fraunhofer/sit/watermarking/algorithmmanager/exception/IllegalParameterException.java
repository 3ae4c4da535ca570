package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * A parameter or its value is not valid.
 */
public class IllegalParameterException extends WatermarkException {

	private static final long serialVersionUID = 1L;

	public IllegalParameterException(String message) {
		super(message);
	}

	public IllegalParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
