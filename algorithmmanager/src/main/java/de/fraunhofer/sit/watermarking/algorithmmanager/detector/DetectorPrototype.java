package de.fraunhofer.sit.watermarking.algorithmmanager.detector;

import de.fraunhofer.sit.watermarking.algorithmmanager.ParameterPrototype;

/**
 * Base of detectors: keeps the parameters by name and the ordered parameter names.
 */
public abstract class DetectorPrototype extends ParameterPrototype implements WatermarkDetector {
}
