/*
 * Signals failed I/O, such as an unusable executable or a program exiting nonzero; its error code
 * is always 0.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * Reading or writing data failed.
 */
public class IOOperationException extends WatermarkException {

	private static final long serialVersionUID = 1L;

	public IOOperationException(String message) {
		super(message);
	}

	public IOOperationException(String message, Throwable cause) {
		super(message, cause);
	}
}
