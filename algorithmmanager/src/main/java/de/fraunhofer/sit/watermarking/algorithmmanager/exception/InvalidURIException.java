/*
 * Signals an unusable URI, such as a non-file URI where a file path is needed; its error code is
 * always 0.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * A URI or URL is malformed.
 */
public class InvalidURIException extends WatermarkException {

	private static final long serialVersionUID = 1L;

	public InvalidURIException(String message) {
		super(message);
	}

	public InvalidURIException(String message, Throwable cause) {
		super(message, cause);
	}
}
