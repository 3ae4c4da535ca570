package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import de.fraunhofer.sit.watermarking.algorithmmanager.Algorithm;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmManager;
import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.StreamWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.StreamWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.TreeMap;

/**
 * Model of the views: it embeds and detects through the AlgorithmManager and hands its observers
 * each notification as a String and the names of the available algorithms as a List.
 */
@SuppressWarnings("deprecation")
public class AlgorithmManagerModel extends Observable {

	/**
	 * Null until a root was set successfully.
	 */
	private AlgorithmManager algorithmManager = null;

	public AlgorithmManagerModel() {
	}

	/**
	 * Sets the algorithm root; a failure reaches the views as a notification.
	 * 
	 * @param algorithmRoot
	 *            folder holding algoDescription.xsd and the algorithm folders
	 */
	public void initAlgorithmManager(String algorithmRoot) {
		try {
			AlgorithmManager.setAlgorithmRootAndUpdatesAlgorithms(algorithmRoot);
			algorithmManager = AlgorithmManager.getInstance();
		} catch (WatermarkException we) {
			algorithmManager = null;
			notifyPrintUserNotification(we.getMessage());
		}
	}

	/**
	 * Hands the views the names of the algorithms, none without a valid root.
	 */
	public void updateAvailableAlgorithms() {
		List<String> algorithmNames = new ArrayList<String>();
		if (algorithmManager != null) {
			algorithmNames = algorithmManager.getAllAlgorithms();
		}
		setChanged();
		notifyObservers(algorithmNames);
	}

	public void notifyPrintUserNotification(String notification) {
		setChanged();
		notifyObservers(notification);
	}

	/**
	 * Embeds the watermarkMessage into cover and writes the result to cover_wm (both URI strings)
	 * with the algorithm, after the additional parameters have set the embedder's configuration.
	 */
	public void startEmbeddingProcess(TreeMap<String, String> parameters, TreeMap<String, String> additionalParameters) {
		startProcess(parameters, additionalParameters, Algorithm.TYPE_EMBEDDER);
	}

	/**
	 * Detects in cover (a URI string) with the algorithm, after the additional parameters have set
	 * the detector's configuration, and shows each message found.
	 */
	public void startDetectingProcess(TreeMap<String, String> parameters, TreeMap<String, String> additionalParameters) {
		startProcess(parameters, additionalParameters, Algorithm.TYPE_DETECTOR);
	}

	/**
	 * Runs the embedding or detection; every failure ends in a notification.
	 * 
	 * @param type
	 *            Algorithm.TYPE_EMBEDDER or Algorithm.TYPE_DETECTOR
	 */
	private void startProcess(TreeMap<String, String> parameters, TreeMap<String, String> additionalParameters, int type) {
		try {
			Algorithm algorithm = getConfiguredAlgorithm(parameters.get("algorithm"), additionalParameters, type);
			if (algorithm == null) {
				return;
			}
			if (type == Algorithm.TYPE_EMBEDDER) {
				embed(algorithm, parameters);
			} else {
				detect(algorithm, parameters);
			}
		} catch (WatermarkException we) {
			notifyPrintUserNotification(we.getMessage());
		} catch (IOException ioe) {
			notifyPrintUserNotification(GUIMessages.getString("GUIController.FileNotValid"));
		} catch (URISyntaxException | IllegalArgumentException e) {
			notifyPrintUserNotification(GUIMessages.getString("GUIController.InvalidURI"));
		}
	}

	private void embed(Algorithm algorithm, TreeMap<String, String> parameters) throws WatermarkException, IOException, URISyntaxException {
		URIWatermarkEmbedder uriEmbedder = algorithm.getEmbedder(URIWatermarkEmbedder.class);
		StreamWatermarkEmbedder streamEmbedder = algorithm.getEmbedder(StreamWatermarkEmbedder.class);
		if (uriEmbedder == null && streamEmbedder == null) {
			notifyPrintUserNotification(GUIMessages.getString("AlgorithmManagerModel.NoEmbedder") + " " + algorithm.getName());
			return;
		}
		WatermarkMessage message = new WatermarkMessage(parameters.get("watermarkMessage"), new HashMap<String, String>(), "text");
		if (!algorithm.checkMessage(message)) {
			notifyPrintUserNotification(GUIMessages.getString("AlgorithmManagerModel.MessageNotAllowed") + " " + algorithm.getRegex());
			return;
		}
		URI cover = new URI(parameters.get("cover"));
		URI coverWatermarked = new URI(parameters.get("cover_wm"));
		if (uriEmbedder != null) {
			uriEmbedder.embed(cover, message, coverWatermarked, parameters.get("key"));
		} else {
			try (InputStream in = new FileInputStream(new File(cover)); OutputStream out = new FileOutputStream(new File(coverWatermarked))) {
				streamEmbedder.embed(in, message, out, parameters.get("key"));
			}
		}
		notifyPrintUserNotification(GUIMessages.getString("AlgorithmManagerModel.Embedded") + " " + coverWatermarked);
	}

	/**
	 * An empty key calls the detect without key, where the detector has one.
	 */
	private void detect(Algorithm algorithm, TreeMap<String, String> parameters) throws WatermarkException, IOException, URISyntaxException {
		URIWatermarkDetector uriDetector = algorithm.getDetector(URIWatermarkDetector.class);
		StreamWatermarkDetector streamDetector = algorithm.getDetector(StreamWatermarkDetector.class);
		if (uriDetector == null && streamDetector == null) {
			notifyPrintUserNotification(GUIMessages.getString("AlgorithmManagerModel.NoDetector") + " " + algorithm.getName());
			return;
		}
		String key = parameters.get("key");
		URI cover = new URI(parameters.get("cover"));
		List<WatermarkMessage> messages;
		if (uriDetector != null) {
			messages = uriDetector.detect(cover, key);
		} else {
			try (InputStream in = new FileInputStream(new File(cover))) {
				if (key == null || key.isEmpty()) {
					messages = streamDetector.detect(in);
				} else {
					messages = streamDetector.detect(in, key);
				}
			}
		}
		if (messages == null || messages.isEmpty()) {
			notifyPrintUserNotification(GUIMessages.getString("AlgorithmManagerModel.NoWatermark"));
		} else {
			for (WatermarkMessage found : messages) {
				notifyPrintUserNotification(GUIMessages.getString("AlgorithmManagerModel.Found") + " " + found.toText() + " ("
						+ found.getType() + ") " + found.getMetadata());
			}
		}
	}

	/**
	 * Sets each additional NAME=VALUE as the value of the configured embedder or detector parameter
	 * NAME, then gets the algorithm, so that its init() sees the values.
	 * 
	 * @param type
	 *            Algorithm.TYPE_EMBEDDER or Algorithm.TYPE_DETECTOR
	 * @return the algorithm, or null after a notification if the algorithm or a parameter is unknown
	 */
	private Algorithm getConfiguredAlgorithm(String algorithmName, TreeMap<String, String> additionalParameters, int type) {
		if (algorithmManager == null || !algorithmManager.getAllAlgorithms().contains(algorithmName)) {
			notifyPrintUserNotification(GUIMessages.getString("AlgorithmManagerModel.UnknownAlgorithm") + " " + algorithmName);
			return null;
		}
		for (Map.Entry<String, String> additionalParameter : additionalParameters.entrySet()) {
			AlgorithmParameter configured = null;
			try {
				if (type == Algorithm.TYPE_EMBEDDER) {
					configured = algorithmManager.getEmbedderConfiguration(algorithmName, additionalParameter.getKey());
				} else {
					configured = algorithmManager.getDetectorConfiguration(algorithmName, additionalParameter.getKey());
				}
			} catch (NullPointerException npe) {
				// The algorithm has no configuration of this type at all.
			}
			if (configured == null) {
				notifyPrintUserNotification(GUIMessages.getString("AlgorithmManagerModel.UnknownParameter") + " " + additionalParameter.getKey());
				return null;
			}
			AlgorithmParameter algorithmParameter = new AlgorithmParameter(configured);
			algorithmParameter.setValue(additionalParameter.getValue());
			if (type == Algorithm.TYPE_EMBEDDER) {
				algorithmManager.setEmbedderConfiguration(algorithmName, algorithmParameter);
			} else {
				algorithmManager.setDetectorConfiguration(algorithmName, algorithmParameter);
			}
		}
		return algorithmManager.getAlgorithm(algorithmName);
	}
}
