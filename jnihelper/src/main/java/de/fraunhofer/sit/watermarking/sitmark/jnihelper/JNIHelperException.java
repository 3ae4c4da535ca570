/*
 * A checked exception for failures during JNI interaction. Each constructor forwards its message,
 * cause and integer error code unchanged to the matching WatermarkException constructor. Callers
 * can therefore catch it as a WatermarkException, which JNIBasedInputStream.position does.
 */
package de.fraunhofer.sit.watermarking.sitmark.jnihelper;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

/**
 * A checked exception that indicates that something is wrong while interacting via JNI
 *
 */
public class JNIHelperException extends WatermarkException {

	private static final long serialVersionUID = -5796974073925576313L;

	public JNIHelperException() {
		super();
	}

	public JNIHelperException(int errorCode) {
		super(errorCode);
	}

	public JNIHelperException(String message, int errorCode) {
		super(message, errorCode);
	}

	public JNIHelperException(String message, Throwable cause, int errorCode) {
		super(message, cause, errorCode);
	}

	public JNIHelperException(String message, Throwable cause) {
		super(message, cause);
	}

	public JNIHelperException(String message) {
		super(message);
	}

	public JNIHelperException(Throwable cause, int errorCode) {
		super(cause, errorCode);
	}

	public JNIHelperException(Throwable cause) {
		super(cause);
	}

}
