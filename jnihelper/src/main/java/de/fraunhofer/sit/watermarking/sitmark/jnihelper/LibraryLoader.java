package de.fraunhofer.sit.watermarking.sitmark.jnihelper;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.DynamicClassProcessingException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;

import java.io.File;

/**
 * Loads a native wrapper library whose path comes from an algorithm parameter.
 */
public class LibraryLoader {

	/**
	 * In case of using a technology that is based on JNI the wrapper has to
	 * register the according native library. This is done by passing an
	 * algorithm parameter of the passed parameters that contains the path to
	 * this library.
	 * 
	 * @param libraryParam
	 *            algorithm parameter that contains the path to the ImageMark
	 *            wrapper library.
	 * @throws IllegalParameterException
	 *             thrown in case of an illegal parameter
	 * @throws DynamicClassProcessingException
	 *             thrown in case the library could not be loaded.
	 */
	public void loadImageMarkWrapperLibrary(AlgorithmParameter libraryParam)
			throws IllegalParameterException, DynamicClassProcessingException {
		String imageMarkWrapperLibParam = libraryParam.getValue();

		// Null and empty values are rejected before a path is built from them.
		if (imageMarkWrapperLibParam == null) {
			throw new IllegalParameterException("Container wrapper library parameter must not be null.");
		}

		if (imageMarkWrapperLibParam.isEmpty()) {
			throw new IllegalParameterException("Container wrapper library parameter <" + libraryParam.getName()
					+ "> must not be empty.");
		}

		// path to the library
		String imageMarkWrapperLibPath = new File(AlgorithmManager.getAlgorithmRoot(), imageMarkWrapperLibParam)
				.getAbsolutePath();

		// load the library
		try {
			// System.load needs an absolute path, so the parameter value is resolved against the
			// algorithm root first.
			System.load(imageMarkWrapperLibPath);
		} catch (SecurityException se) {
			throw new DynamicClassProcessingException("Could not load ImageMark wrapper library \"" + imageMarkWrapperLibPath
					+ "\".", se);
		} catch (UnsatisfiedLinkError ue) {
			throw new DynamicClassProcessingException("Could not load ImageMark wrapper library \"" + imageMarkWrapperLibPath
					+ "\".", ue);
		}
	}

}
