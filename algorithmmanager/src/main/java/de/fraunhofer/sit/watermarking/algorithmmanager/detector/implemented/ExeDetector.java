package de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented;

import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.DetectorPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Detects by running the external executable of the detector-exe element with the ordered
 * parameters as its arguments. Each non-empty line it prints is a message found.
 */
public class ExeDetector extends DetectorPrototype implements URIWatermarkDetector {

	private String exeDetectorPath;

	public void setExeDetectorPath(String exeDetectorPath) {
		this.exeDetectorPath = exeDetectorPath;
	}

	@Override
	public void init() throws WatermarkException {
		checkExecutable(exeDetectorPath);
	}

	@Override
	public List<WatermarkMessage> detect(URI coverWatermarked, String key) throws WatermarkException {
		setDetectionInputs(coverWatermarked, key);
		return readMessages(runExecutable(exeDetectorPath, buildArguments()));
	}

	/**
	 * @return one text message for each non-empty line of the output
	 */
	static List<WatermarkMessage> readMessages(String output) {
		List<WatermarkMessage> messages = new ArrayList<WatermarkMessage>();
		for (String line : output.split("\\R")) {
			if (!line.trim().isEmpty()) {
				messages.add(new WatermarkMessage(line.trim(), new HashMap<String, String>(), "text"));
			}
		}
		return messages;
	}
}
