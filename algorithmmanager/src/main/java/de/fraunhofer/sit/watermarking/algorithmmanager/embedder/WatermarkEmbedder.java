package de.fraunhofer.sit.watermarking.algorithmmanager.embedder;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.util.List;
import java.util.TreeMap;

/**
 * A embedder as the AlgorithmManager creates it: it gets its parameters and their order, then init()
 * is called once before use. Implementations need a public no-argument constructor.
 */
public interface WatermarkEmbedder {

	/**
	 * Prepares the embedder with the parameters set before.
	 * 
	 * @throws WatermarkException
	 *             if the embedder can not be used
	 */
	void init() throws WatermarkException;

	/**
	 * Sets or replaces the parameter of the same name.
	 */
	void setParameter(AlgorithmParameter algorithmParameter);

	/**
	 * @return the parameter of that name, or null
	 */
	AlgorithmParameter getParameter(String parameterName);

	void setParameters(TreeMap<String, AlgorithmParameter> parameters);

	/**
	 * Sets the names of the parameters in the order of the ordered-param elements.
	 */
	void setOrderedParameters(List<String> orderedParameters);

	List<String> getOrderedParameters();
}
