package de.fraunhofer.sit.watermarking.algorithmmanager.gui;

import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;

import javax.swing.SwingUtilities;

/**
 * Command-line view and controller: reads "-NAME VALUE" pairs and prints each notification of the
 * model, and the algorithm names, on standard output. Without arguments it opens the window.
 */
@SuppressWarnings("deprecation")
public class CLIController implements Observer {

	private final AlgorithmManagerModel algorithmManagerModel;
	private final GUIController guiController;

	public CLIController(AlgorithmManagerModel model) {
		this.algorithmManagerModel = model;
		this.guiController = new GUIController(model);
		model.addObserver(this);
	}

	/**
	 * "-root DIR" alone lists the algorithms of DIR. With "-action embed|detect", "-algorithm",
	 * "-cover", "-watermarkMessage", "-cover_wm" and "-key" it starts the watermarking process;
	 * every other "-NAME VALUE" pair is an additional parameter.
	 * 
	 * @param args
	 *            command line arguments
	 */
	public void parseArguments(String[] args) {
		if (args.length == 0) {
			SwingUtilities.invokeLater(() -> new AlgorithmManagerView(algorithmManagerModel).setVisible(true));
			return;
		}
		TreeMap<String, String> arguments = new TreeMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			arguments.put(args[i].replaceFirst("^-", ""), args[i + 1]);
		}
		String algorithmRoot = arguments.remove("root");
		if (!arguments.containsKey("action")) {
			guiController.initAlgorithmManagerRoot(algorithmRoot);
			if (arguments.isEmpty()) {
				return;
			}
		} else {
			algorithmManagerModel.initAlgorithmManager(algorithmRoot);
		}
		TreeMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("action", arguments.remove("action"));
		parameters.put("algorithm", valueOf(arguments.remove("algorithm")));
		parameters.put("cover", fileURIOf(arguments.remove("cover")));
		parameters.put("watermarkMessage", valueOf(arguments.remove("watermarkMessage")));
		parameters.put("cover_wm", fileURIOf(arguments.remove("cover_wm")));
		parameters.put("key", valueOf(arguments.remove("key")));
		guiController.startWatermarkingProcess(parameters, arguments);
	}

	private static String valueOf(String argument) {
		return argument == null ? "" : argument;
	}

	private static String fileURIOf(String path) {
		return path == null || path.isEmpty() ? "" : new File(path).getAbsoluteFile().toURI().toString();
	}

	@Override
	public void update(Observable observable, Object argument) {
		if (argument instanceof List) {
			for (Object algorithmName : (List<?>) argument) {
				System.out.println(algorithmName);
			}
		} else {
			System.out.println(argument);
		}
	}
}
