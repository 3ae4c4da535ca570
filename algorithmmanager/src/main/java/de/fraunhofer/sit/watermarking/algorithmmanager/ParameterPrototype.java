package de.fraunhofer.sit.watermarking.algorithmmanager;

import de.fraunhofer.sit.watermarking.algorithmmanager.exception.DynamicClassProcessingException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.InvalidURIException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps the parameters of an embedder or detector by name and the order of their names, as the
 * AlgorithmManager hands them over, and turns them into the argument list of an external
 * executable or native library.
 */
public abstract class ParameterPrototype {

	private TreeMap<String, AlgorithmParameter> parameters = new TreeMap<String, AlgorithmParameter>();
	private List<String> orderedParameters = new ArrayList<String>();

	public void setParameter(AlgorithmParameter algorithmParameter) {
		parameters.put(algorithmParameter.getName(), algorithmParameter);
	}

	public AlgorithmParameter getParameter(String parameterName) {
		return parameters.get(parameterName);
	}

	public void setParameters(TreeMap<String, AlgorithmParameter> parameters) {
		this.parameters = parameters;
	}

	public void setOrderedParameters(List<String> orderedParameters) {
		this.orderedParameters = orderedParameters;
	}

	public List<String> getOrderedParameters() {
		return orderedParameters;
	}

	/**
	 * Puts the inputs of an embedding into the parameters cover, watermarkMessage, cover_wm and
	 * key, where the algorithm declares them. The URIs become file paths.
	 */
	protected void setEmbeddingInputs(URI cover, WatermarkMessage message, URI coverWatermarked, String key) throws WatermarkException {
		setDetectionInputs(cover, key);
		setParameterValue("watermarkMessage", message.toText());
		setParameterValue("cover_wm", toPath(coverWatermarked));
	}

	/**
	 * Puts the inputs of a detection into the parameters cover and key, where the algorithm
	 * declares them.
	 */
	protected void setDetectionInputs(URI cover, String key) throws WatermarkException {
		setParameterValue("cover", toPath(cover));
		setParameterValue("key", key);
	}

	private void setParameterValue(String parameterName, String value) {
		AlgorithmParameter parameter = getParameter(parameterName);
		if (parameter != null) {
			parameter.setValue(value);
		}
	}

	private static String toPath(URI uri) throws InvalidURIException {
		try {
			return new File(uri).getPath();
		} catch (IllegalArgumentException e) {
			throw new InvalidURIException("Not a file URI: " + uri, e);
		}
	}

	/**
	 * Builds the arguments from the ordered parameters, in order: one argument for each parameter
	 * with a non-empty value, its prefix followed by its value. A value with spaces stays one
	 * argument, as inQuotes asks for.
	 */
	protected List<String> buildArguments() {
		List<String> arguments = new ArrayList<String>();
		for (String parameterName : orderedParameters) {
			AlgorithmParameter parameter = getParameter(parameterName);
			if (parameter != null && parameter.getValue() != null && !parameter.getValue().isEmpty()) {
				arguments.add(parameter.getPrefix() + parameter.getValue());
			}
		}
		return arguments;
	}

	/**
	 * Fails unless the path names an executable file.
	 */
	protected static void checkExecutable(String executablePath) throws IOOperationException {
		if (executablePath == null || !new File(executablePath).canExecute()) {
			throw new IOOperationException("Not an executable file: " + executablePath);
		}
	}

	/**
	 * Loads the native library at the path.
	 */
	protected static void loadLibrary(String libraryPath) throws DynamicClassProcessingException {
		try {
			System.load(libraryPath);
		} catch (RuntimeException | UnsatisfiedLinkError e) {
			throw new DynamicClassProcessingException("Could not load library " + libraryPath, e);
		}
	}

	/**
	 * Runs the executable with the arguments and waits for it.
	 * 
	 * @return its standard output
	 * @throws IOOperationException
	 *             if it can not be run or exits with another code than 0; the message holds its
	 *             error output
	 */
	protected static String runExecutable(String executablePath, List<String> arguments) throws IOOperationException {
		List<String> command = new ArrayList<String>();
		command.add(executablePath);
		command.addAll(arguments);
		try {
			Process process = new ProcessBuilder(command).start();
			InputStreamReaderThread output = new InputStreamReaderThread(process.getInputStream(), false, true);
			InputStreamReaderThread error = new InputStreamReaderThread(process.getErrorStream(), false, true);
			output.start();
			error.start();
			int exitCode = process.waitFor();
			output.join();
			error.join();
			if (exitCode != 0) {
				throw new IOOperationException(executablePath + " exited with " + exitCode + ": " + error.getOutput());
			}
			return output.getOutput();
		} catch (IOException e) {
			throw new IOOperationException("Could not run " + executablePath, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOOperationException("Interrupted while running " + executablePath, e);
		}
	}
}
