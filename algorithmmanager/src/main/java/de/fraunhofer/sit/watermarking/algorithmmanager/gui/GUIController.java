package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class GUIController {

	private AlgorithmManagerModel algorithmManagerModel = null;

	/**
	 * Parameter Constructor for initializing controller with model.
	 * 
	 * @param model
	 */
	GUIController(AlgorithmManagerModel model) {
		this.algorithmManagerModel = model;
	}

	/**
	 * Method for setting the algorithm root.
	 * 
	 * @return selected algorithm path
	 */
	public String selectAlgorithmRootDialog(JFrame frame) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showDialog(frame, GUIMessages.getString("GUIController.Select"));
		// Stays empty when the dialog is cancelled or fails, and the model is then not
		// re-initialised.
		String algorithmRoot = "";
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			algorithmRoot = chooser.getSelectedFile().toString();
			// The root is set on the model before its list of available algorithms is refreshed.
			this.algorithmManagerModel.initAlgorithmManager(algorithmRoot);
			this.algorithmManagerModel.updateAvailableAlgorithms();
		}
		return algorithmRoot;
	}

	public void selectAlgorithmRoot(String algorithmRoot) {
		this.algorithmManagerModel.initAlgorithmManager(algorithmRoot);
		this.algorithmManagerModel.updateAvailableAlgorithms();

	}

	public void initAlgorithmManagerRoot(String algoManRoot) {
		this.algorithmManagerModel.initAlgorithmManager(algoManRoot);
		this.algorithmManagerModel.updateAvailableAlgorithms();
	}

	/**
	 * Method for selecting the media for embedding the watermark in or which
	 * should be watermarked. One may choose whether multiple selection,
	 * selection of folders and/or files is possible.
	 * 
	 * @param allowMultipleSelect
	 * @param allowDirectory
	 * @return list of URI-files; one position, if only one file was selected
	 */
	public URI[] selectMedia(JFrame frame, boolean allowMultipleSelect, boolean allowDirectory) {
		JFileChooser chooser = new JFileChooser();
		if (allowDirectory) {
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} else {
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		chooser.setMultiSelectionEnabled(allowMultipleSelect);
		int returnVal = chooser.showDialog(frame, GUIMessages.getString("GUIController.Select"));
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			try {
				File[] selectedFiles = null;
				if (allowMultipleSelect) {
					selectedFiles = chooser.getSelectedFiles();
				} else {
					// create 1-element array to handle both cases alike
					selectedFiles = new File[1];
					selectedFiles[0] = chooser.getSelectedFile();
				}
				// One URI per selected file, in the order the chooser returned them.
				URI[] selectedCovers = new URI[selectedFiles.length];
				for (int i = 0; i < selectedFiles.length; i++) {
					// be sure to get the canonical file
					selectedCovers[i] = selectedFiles[i].getCanonicalFile().toURI();
				}
				return selectedCovers;
			} catch (IOException e) {
				// A single path that cannot be resolved discards the whole selection, so no
				// partial result is returned.
				algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.FileNotValid"));
			}
		}
		// Null for cancel, dialog error or an unresolvable path; callers must check before use.
		return null;
	}

	/**
	 * Method for triggering the watermarking process. May be called either for
	 * creating a watermarked media or for extracting a watermark.
	 * Distinguishing which process should be triggered is done with the
	 * passed-on model map.
	 * 
	 * @param parameters
	 *            map with user-provided GUI parameters
	 * @param additionalParameters
	 *            map with additional parameters
	 */
	public void startWatermarkingProcess(TreeMap<String, String> parameters, TreeMap<String, String> additionalParameters) {
		// The constant is on the left, so a missing "action" entry falls through to the
		// notification instead of throwing.
		if ("embed".equals(parameters.get("action"))) {
			startEmbeddingProcess(parameters, additionalParameters);
		} else if ("detect".equals(parameters.get("action"))) {
			startDetectingProcess(parameters, additionalParameters);
		} else {
			this.algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.ChooseRadiobutton"));
		}
	}

	/**
	 * Method for triggering the embedding process. If all minimal required
	 * fields to start an embedding are not filled, a printUserNotification is
	 * triggered.
	 * 
	 * @param parameters
	 *            map with user-provided GUI parameters
	 * @param additionalParameters
	 *            map with additional parameters
	 */
	private void startEmbeddingProcess(TreeMap<String, String> parameters, TreeMap<String, String> additionalParameters) {
		boolean abort = false;
		TreeMap<String, String> embeddingParameters = new TreeMap<String, String>();

		// Only these five entries are forwarded; any other entries in parameters are not passed
		// on.
		embeddingParameters.put("algorithm", parameters.get("algorithm"));
		embeddingParameters.put("cover", parameters.get("cover"));
		embeddingParameters.put("watermarkMessage", parameters.get("watermarkMessage"));
		embeddingParameters.put("cover_wm", parameters.get("cover_wm"));
		embeddingParameters.put("key", parameters.get("key"));

		// TreeMap iterates keys in sorted order, so the reported empty field is the alphabetically
		// first one, and only one notification is shown.
		Iterator<String> iter = embeddingParameters.keySet().iterator();
		while (iter.hasNext()) {
			final String parameterName = iter.next();
			// The key is the only entry allowed to be empty; every other field must be filled or
			// nothing is started.
			if ((parameterName != "key")) {
				if (embeddingParameters.get(parameterName).equals("")) {
					this.algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.UnsufficientInput"));
					abort = true;
					break;
				}
			}
		}

		if (!abort) {
			this.algorithmManagerModel.startEmbeddingProcess(embeddingParameters, additionalParameters);
		}
	}

	/**
	 * Method for triggering the detecting process. If all minimal required
	 * fields to start a detector are not filled, a printUserNotification is
	 * triggered.
	 * 
	 * @param parameters
	 *            map with user-provided GUI parameters
	 * @param additionalParameters
	 *            map with additional parameters
	 */
	private void startDetectingProcess(TreeMap<String, String> parameters, TreeMap<String, String> additionalParameters) {
		boolean abort = false;
		TreeMap<String, String> detectingParameters = new TreeMap<String, String>();

		// Detection forwards only algorithm, cover and key; the other embedding fields are not
		// passed on.
		detectingParameters.put("algorithm", parameters.get("algorithm"));
		detectingParameters.put("cover", parameters.get("cover"));
		detectingParameters.put("key", parameters.get("key"));

		Iterator<String> iter = detectingParameters.keySet().iterator();
		while (iter.hasNext()) {
			final String parameterName = iter.next();
			if ((parameterName != "key")) {
				if (detectingParameters.get(parameterName).equals("")) {
					this.algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.UnsufficientInput"));
					abort = true;
					break;
				}
			}
		}

		if (!abort) {
			this.algorithmManagerModel.startDetectingProcess(detectingParameters, additionalParameters);
		}
	}

	/**
	 * Check that the URI of the new media is syntactically valid
	 * 
	 * @param mediumURI
	 *            Pointer to the new media
	 */
	public void checkMedium(String mediumURI) {
		try {
			// The URI is built only to check its syntax and then discarded; whether the medium
			// exists is not checked.
			new URI(mediumURI);
		} catch (URISyntaxException e) {
			this.algorithmManagerModel.notifyPrintUserNotification(GUIMessages.getString("GUIController.InvalidURI"));
		}
	}
}
