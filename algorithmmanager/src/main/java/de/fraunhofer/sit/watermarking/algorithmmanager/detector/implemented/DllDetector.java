package de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.DetectorPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;
import java.util.List;

/**
 * Detects through the native library of the detector-dll element, handing it the ordered
 * parameters as an argument list; its output is read as ExeDetector reads its executable's. JNI
 * binds one library to this class per process, so the path is static.
 */
public class DllDetector extends DetectorPrototype implements URIWatermarkDetector {

	private static String dllDetectorPath;

	public static void setDllDetectorPath(String dllDetectorPath) {
		DllDetector.dllDetectorPath = dllDetectorPath;
	}

	@Override
	public void init() throws WatermarkException {
		loadLibrary(dllDetectorPath);
	}

	@Override
	public List<WatermarkMessage> detect(URI coverWatermarked, String key) throws WatermarkException {
		setDetectionInputs(coverWatermarked, key);
		return ExeDetector.readMessages(runDetector(buildArguments().toArray(new String[0])));
	}

	/**
	 * @return the output text of the library
	 * @throws WatermarkException
	 *             with the error text, if the library fails
	 */
	private native String runDetector(String[] arguments) throws WatermarkException;
}
