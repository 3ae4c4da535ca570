/*
 * Common checked exception that carries an int error code beside the usual message and cause. Each
 * constructor sets the code exactly once. Those without a code parameter delegate with 0, so
 * getErrorCode() returns 0 unless the creator passed a code explicitly.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager.exception;

/**
 * Base of all checked exceptions of the algorithm manager. It may carry a numeric error code, 0
 * when none was given.
 */
public class WatermarkException extends Exception {

	private static final long serialVersionUID = 3127624398216349125L;

	private final int errorCode;

	public WatermarkException() {
		this(0);
	}

	public WatermarkException(int errorCode) {
		super();
		this.errorCode = errorCode;
	}

	public WatermarkException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public WatermarkException(String message, Throwable cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public WatermarkException(String message, Throwable cause) {
		this(message, cause, 0);
	}

	public WatermarkException(String message) {
		this(message, 0);
	}

	/**
	 * super(cause) takes the cause's toString() as the message, or null when the cause is null.
	 */
	public WatermarkException(Throwable cause, int errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public WatermarkException(Throwable cause) {
		this(cause, 0);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
