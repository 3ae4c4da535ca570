package de.fraunhofer.sit.watermarking.algorithmmanager;

import de.fraunhofer.sit.watermarking.algorithmmanager.detector.StreamWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.URIWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.WatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented.DllDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.implemented.ExeDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.StreamWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.URIWatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.WatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented.DllEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.implemented.ExeEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.DynamicClassProcessingException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.InvalidURIException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.XMLProcessingException;
import de.fraunhofer.sit.watermarking.algorithmmanager.gui.AlgorithmManagerModel;
import de.fraunhofer.sit.watermarking.algorithmmanager.gui.CLIController;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.UIManager;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Singleton that scans every subfolder of the algorithm root for algoDescription.xml, keeps one
 * prototype per algorithm name, and hands out copies with freshly created embedders and detectors.
 */
public class AlgorithmManager {

    private static final String ALGO_DESCRIPTION_FILE = "algoDescription.xml";
    private static final String ALGO_DESCRIPTION_SCHEMA_FILE = "algoDescription.xsd";
    private static final String ALGORITHM_TAG = "algorithm";
    private static final String ALGORITHM_ATTRIBUTE_TAG = "name";
    private static final String DESCRIPTION_TAG = "description";
    private static final String EMBEDDER_TAG = "embedder";
    private static final String DETECTOR_TAG = "detector";
    private static final String EMBEDDER_CLASS_TAG = "embedder-class";
    private static final String DETECTOR_CLASS_TAG = "detector-class";
    private static final String EMBEDDER_EXE_TAG = "embedder-exe";
    private static final String DETECTOR_EXE_TAG = "detector-exe";
    private static final String EMBEDDER_EXE_PATH = "path";
    private static final String DETECTOR_EXE_PATH = "path";
    private static final String EMBEDDER_DLL_TAG = "embedder-dll";
    private static final String DETECTOR_DLL_TAG = "detector-dll";
    private static final String EMBEDDER_DLL_PATH = "path";
    private static final String DETECTOR_DLL_PATH = "path";
    private static final String ORDERED_PARAM_TAG = "ordered-param";
    private static final String ORDERED_PARAM_NAME = "name";
    private static final String ORDERED_PARAM_PREFIX = "prefix";
    private static final String ORDERED_PARAM_QUOTES = "inQuotes";
    private static final String ORDERED_PARAM_FILETYPE = "filetype";
    private static final String ORDERED_PARAM_NECESSITY = "necessity";
    private static final String PARAMETER_TAG = "param";
    private static final String PARAMETER_ID_TAG = "name";
    private static final String PARAMETER_DEFAULT_TAG = "default";
    private static final String PARAMETER_TYPE_TAG = "type";
    private static final String PARAMETER_LABEL_TAG = "label";
    private static final String ALLOWED_CHARACTERS_TAG = "allowed-characters";
    private static final String PARAMETER_DESCRIPTION_TAG = "description";
    private static final String MEDIATYPES_TAG = "mediatypes";
    private static final String MEDIATYPE_TAG = "mediatype";
    private static final String OPTION_TAG = "option";
    private static final String OPTION_ID_TAG = "label";
    private static final String OPTION_VALUE_TAG = "value";
    private static AlgorithmManager instance;
    private static String algorithmManagerRoot = "";
    private DocumentBuilderFactory documentBuilderFactory;
    /**
     * Parser used for parsing all algorithm description files
     */
    private DocumentBuilder documentBuilder;
    /**
     * Schema to validate all algorithm description files against.
     */
    private Schema schema;
    /**
     * Embedder parameters per algorithm name, then per parameter name. It holds only parameters
     * listed in an ordered-param of the embedder.
     */
    private final TreeMap<String, TreeMap<String, AlgorithmParameter>> embedderConfiguration = new TreeMap<String, TreeMap<String, AlgorithmParameter>>();
    /**
     * Order of the embedder parameters per algorithm.
     */
    private final TreeMap<String, List<String>> orderedEmbedderParametersForAlgorithm = new TreeMap<String, List<String>>();
    /**
     * Paths to forward to all EXE-Embedders when intializing.
     */
    private final TreeMap<String, String> exeEmbedderPathForAlgorithm = new TreeMap<String, String>();
    /**
     * Class from where all embedders will be created.
     */
    private final TreeMap<String, Class<? extends WatermarkEmbedder>> embedderClassForAlgorithm = new TreeMap<String, Class<? extends WatermarkEmbedder>>();
    /**
     * Detector parameters per algorithm.
     */
    private final TreeMap<String, TreeMap<String, AlgorithmParameter>> detectorConfiguration = new TreeMap<String, TreeMap<String, AlgorithmParameter>>();
    /**
     * Order of the detector parameters per algorithm.
     */
    private final TreeMap<String, List<String>> orderedDetectorParametersForAlgorithm = new TreeMap<String, List<String>>();
    /**
     * Paths to the exe-detectors.
     */
    private final TreeMap<String, String> exeDetectorPathForAlgorithm = new TreeMap<String, String>();
    /**
     * All detector classes for different algorithms.
     */
    private final TreeMap<String, Class<? extends WatermarkDetector>> detectorClassForAlgorithm = new TreeMap<String, Class<? extends WatermarkDetector>>();
    /**
     * Local copies of the different algorithms.
     */
    private final TreeMap<String, Algorithm> algorithmPrototypes = new TreeMap<String, Algorithm>();
    /**
     * Names of all algorithms usable with an URI.
     */
    private List<String> algorithmsSuitableForURI = new ArrayList<String>();
    /**
     * Names of all algorithms usable with a stream.
     */
    private List<String> algorithmsSuitableForStreams = new ArrayList<String>();
    /**
     * Logger for this class
     */
    private static Logger logger;
    /**
     * Default value of the name of our watermarking logger.
     */
    public static String LOGGER_NAME = "de.fraunhofer.ipsi.watermarking.algorithmmanager";
    /**
     * Filename of our log
     */
    private static final String LOG_FILE = "/log.txt";
    /**
     * Append to logfile or truncate.
     */
    private static final boolean LOG_APPEND = false;
    /**
     * Default logging level
     */
    private static Level LOG_LEVEL = Level.ALL;
    /**
     * Empty means the log file is derived from the algorithm root on first setup.
     */
    private static String LOG_FILE_PATH = "";

    /**
     * Main method if ran from CLI.
     *
     * @param args Commandline-Parameters.
     */
    public static void main(String[] args) {
        try {
            // The look and feel must be set before the controller creates any Swing component, or
            // those components keep the default one.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ex) {
            // Ignore failures; the default look and feel is used instead.
        }

        AlgorithmManagerModel model = new AlgorithmManagerModel();
        CLIController cliController = new CLIController(model);
        cliController.parseArguments(args);
    }

    /**
     * Private constructor for singleton.
     *
     * @throws WatermarkException thrown if algorithmDescriptionParse fails.
     */
    private AlgorithmManager() throws WatermarkException {
        // The empty string means no root has been set. A root set through setAlgorithmRoot before
        // the first getInstance call is kept.
        if (algorithmManagerRoot.length() == 0) {
            // Initialize our AlgorithmRoot with the location of our source path...
            algorithmManagerRoot = this.getClass().getResource(".").getPath().substring(1);
        }
        // The logger is set up first because initXMLParser and buildAlgorithms log through it. It
        // has to come after the root is known, because the default log file is placed in the root.
        initLogger();
        logger.log(Level.FINE, "Creating instance of AlgorithmManager");
        initXMLParser();
        buildAlgorithms();
    }

    /**
     * Initializes logging
     */
    private void initLogger() {
        // The logger is built only once per JVM. If setLogger supplied one earlier, it is used as
        // it is: no file handler is added and LOG_LEVEL is not applied.
        if (logger == null) {
            logger = Logger.getLogger(AlgorithmManager.LOGGER_NAME);
            try {
                if (AlgorithmManager.LOG_FILE_PATH == null || AlgorithmManager.LOG_FILE_PATH.equals("")) {
                    // An unset path becomes root plus "/log.txt", e.g. root "C:/algos" gives
                    // "C:/algos/log.txt".
                    AlgorithmManager.LOG_FILE_PATH = algorithmManagerRoot + AlgorithmManager.LOG_FILE;
                }
                // LOG_APPEND is passed as the append flag, so false makes each new logger
                // truncate the existing file.
                FileHandler fileHandler = new FileHandler(AlgorithmManager.LOG_FILE_PATH,
                        AlgorithmManager.LOG_APPEND);
                fileHandler.setFormatter(new SimpleFormatter());
                logger.addHandler(fileHandler);
                logger.setLevel(LOG_LEVEL);
                logger.log(Level.FINE, "Log-Level set to " + LOG_LEVEL.getName());
            } catch (SecurityException se) {
                // A failed file handler is only logged. Construction continues and logging goes to
                // the logger's other handlers.
                logger.log(Level.SEVERE, "Could not instantiate FileHandler of Logger.", se);
            } catch (IOException ioe) {
                logger.log(Level.SEVERE, "Could not instantiate FileHandler of Logger.", ioe);
            }
        } else {
            logger.log(Level.FINE, "This logger will be used for AlgorithmManager logging.");
        }
    }

    /**
     * Initialise our XML Parser, get our parser and our Schema-validlator
     *
     * @throws XMLProcessingException is thrown if the schema file could not be parsed.
     */
    private void initXMLParser() throws XMLProcessingException, IOOperationException {
        this.documentBuilderFactory = DocumentBuilderFactory.newInstance();
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        File schemaFile = new File(algorithmManagerRoot + File.separatorChar + AlgorithmManager.ALGO_DESCRIPTION_SCHEMA_FILE);
        if (schemaFile.canRead()) {
            try {
                schema = schemaFactory.newSchema(schemaFile);
                logger.finer("Schema-File found in: " + schemaFile.getAbsolutePath());
                try {
                    // Do not resolve external entities or DTDs
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    documentBuilderFactory.setSchema(schema);
                    this.documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    // A description that breaks the schema is refused like one that is not well
                    // formed, so buildAlgorithms counts it as failed.
                    this.documentBuilder.setErrorHandler(new DefaultHandler() {
                        @Override
                        public void error(SAXParseException e) throws SAXParseException {
                            throw e;
                        }
                    });
                } catch (ParserConfigurationException pce) {
                    logger.log(Level.SEVERE, "Could not get an XML parser.", pce);
                    throw new XMLProcessingException("Could not get an XML parser.", pce);
                }
            } catch (SAXParseException spe) {
                logger.log(Level.SEVERE, "Error parsing schema file: " + schemaFile.getAbsolutePath(), spe);
                throw new XMLProcessingException("Error parsing schema file: " + schemaFile.getAbsolutePath(), spe);
            } catch (SAXException se) {
                logger.log(Level.SEVERE, "Problems acessing schema " + schemaFile.getAbsolutePath(), se);
                throw new XMLProcessingException("Problems acessing schema " + schemaFile.getAbsolutePath(), se);
            }
        } else {
            logger.log(Level.SEVERE, "Can not read schema file: " + schemaFile.getAbsolutePath());
            // Without a readable schema the constructor fails, instance stays null, and the next
            // getInstance call tries again.
            throw new IOOperationException("Can not read schema file: " + schemaFile.getAbsolutePath());
        }
    }

    /**
     * The getInstance method of the singleton pattern.
     *
     * @return Calls the private constructor for initialisation on the first run and returns the instance.
     * @throws WatermarkException is thrown if constructor fails
     */
    public static synchronized AlgorithmManager getInstance() throws WatermarkException {
        // instance is assigned only after the constructor has finished, so a failed construction
        // leaves it null and a later call retries the full setup.
        if (instance == null) {
            instance = new AlgorithmManager();
        }
        return instance;
    }

    /**
     * Returns the logger used within the AlgorithmManager.
     *
     * @return Logger of the AlgorithmManager.
     */
    public static Logger getLogger() {
        return logger;
    }

    /**
     * Assigns a logger to the AlgorithmManager.
     *
     * @param aLogger Logger to use.
     */
    public static void setLogger(Logger aLogger) {
        // Takes effect for the manager only if called before the first getInstance; later, it
        // replaces the static logger returned by getLogger.
        logger = aLogger;
    }

    /**
     * Gets the path to the logfile.
     *
     * @return String with the path to the logfile.
     */
    public static String getLogFilePath() {
        return LOG_FILE_PATH;
    }

    /**
     * Sets the path of the logfile.
     *
     * @param logFilePath Path of the logfile.
     */
    public static void setLogFilePath(String logFilePath) {
        LOG_FILE_PATH = logFilePath;
    }

    /**
     * Returns the root of the algorithm tree.
     *
     * @return String with the path where all algorithms needed by the AMAN are deployed in.
     */
    public static String getAlgorithmRoot() {
        return algorithmManagerRoot;
    }

    /**
     * Gets the level of the log to produce, see {@link java.util.logging.Level}.
     *
     * @return Level of logging.
     */
    public static Level getLogLevel() {
        return LOG_LEVEL;
    }

    /**
     * Sets the level of the log to produce.
     *
     * @param log_level Level of logging
     */
    public static void setLogLevel(Level log_level) {
        LOG_LEVEL = log_level;
    }

    /**
     * Sets the algorithmRoot directory without updating existing algorithms.
     *
     * @param algorithmRoot String of the path of the algorithmRoot
     */
    public static void setAlgorithmRoot(String algorithmRoot) {
        // The new root is used only by the next constructor run or rebuildAlgorithms call;
        // algorithms already loaded are kept.
        algorithmManagerRoot = algorithmRoot;
    }

    /**
     * Sets the algorithmRoot directory and updates all embedders and detectors if the AlgorithmManager already has some.
     *
     * @param algorithmRoot String of the path of the algorithmRoot
     * @throws WatermarkException if something fails when building the algorithms.
     */
    public static void setAlgorithmRootAndUpdatesAlgorithms(String algorithmRoot) throws WatermarkException {
        // An unchanged root is a no-op and triggers no rebuild. The root is checked before it is
        // assigned, so an invalid root leaves the old one in place.
        if (!algorithmManagerRoot.equals(algorithmRoot)) {
            if (!isAlgorithmRootValid(algorithmRoot)) {
                throw new IllegalParameterException("algorithmRoot is not valid.");
            }
            algorithmManagerRoot = algorithmRoot;
            if (instance != null) {
                instance.rebuildAlgorithms();
            }
        }
    }

    /**
     * Checks whether the given algorithm root is valid or not
     *
     * @param algorithmRoot The algorithm root
     * @return a boolean
     */
    private static boolean isAlgorithmRootValid(String algorithmRoot) {
        // A root counts as valid as soon as the schema file is readable; no algorithm folder has
        // to exist.
        File algoDescriptionXsd = new File(algorithmRoot + "/" + AlgorithmManager.ALGO_DESCRIPTION_SCHEMA_FILE);
        if (algoDescriptionXsd.canRead()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Rebuilds all Algorithms in the current algorithmManagerRoot
     */
    public void rebuildAlgorithms() throws WatermarkException {
        // The prototypes and the class, path, ordered-parameter and configuration maps are
        // cleared, so nothing of the old root is used. The lists are replaced, not cleared, so a
        // list handed out earlier keeps its old contents.
        algorithmPrototypes.clear();
        embedderConfiguration.clear();
        orderedEmbedderParametersForAlgorithm.clear();
        exeEmbedderPathForAlgorithm.clear();
        embedderClassForAlgorithm.clear();
        detectorConfiguration.clear();
        orderedDetectorParametersForAlgorithm.clear();
        exeDetectorPathForAlgorithm.clear();
        detectorClassForAlgorithm.clear();
        algorithmsSuitableForStreams = new ArrayList<String>();
        algorithmsSuitableForURI = new ArrayList<String>();
        logger.log(Level.FINE, "Rebuilding algorithmManager in " + algorithmManagerRoot);
        buildAlgorithms();
    }

    /**
     * Builds all Algorithms in the current algorithmManagerRoot folder
     *
     * @throws WatermarkException if no algorithms could be parsed.
     */
    private void buildAlgorithms() throws WatermarkException {
        // Open our algorithmRoot...
        File algorithmRootFolder = new File(algorithmManagerRoot);
        String[] algorithmRootStrings = algorithmRootFolder.list();
        int possibleAlgorithmCounter = 0;
        int failedAlgorithmCounter = 0;
        // Now iterate over all Subfolders
        for (int i = 0; i < algorithmRootStrings.length; i++) {
            // The algoDescription in the folder of the current watermark
            StringBuffer algoDescriptionPath = new StringBuffer(algorithmManagerRoot);
            algoDescriptionPath.append(File.separatorChar);
            algoDescriptionPath.append(algorithmRootStrings[i]);
            algoDescriptionPath.append(File.separatorChar);
            algoDescriptionPath.append(AlgorithmManager.ALGO_DESCRIPTION_FILE);
            File algoDescriptionFile = new File(algoDescriptionPath.toString());
            // Only entries holding an algoDescription.xml count as algorithm folders; plain files
            // and other folders are skipped without being counted.
            if (algoDescriptionFile.exists()) {
                // Check, if this watermark subfolder has an algoDescription
                possibleAlgorithmCounter++;
                Document document = null;
                try {
                    document = documentBuilder.parse(algoDescriptionFile);
                    try {
                        // A failure in one document is counted, not propagated, so the remaining
                        // folders are still scanned.
                        parseAlgoDescriptionXML(document);
                    } catch (WatermarkException we) {
                        // Well, the logger and the exception have already handled this, in case I need to know
                        // about that somewhere, here's the place to do it...
                        failedAlgorithmCounter++;
                    }
                } catch (SAXParseException e) {
                    logger.log(Level.SEVERE, "Error parsing algoDescription: " + algoDescriptionFile, e);
                    failedAlgorithmCounter++;
                } catch (SAXException e) {
                    logger.log(Level.SEVERE, "Error accessing algoDescription: " + algoDescriptionFile, e);
                    failedAlgorithmCounter++;
                } catch (IOException e) {
                    logger.log(Level.SEVERE, "Error accessing algoDescription while parsing.", e);
                    failedAlgorithmCounter++;
                }
            }
        }
        // Fails only when every description found failed, e.g. 3 found and 2 failed still
        // succeeds. With no algoDescription.xml at all the check is 0 >= 0, which also throws.
        if (failedAlgorithmCounter >= possibleAlgorithmCounter) {
            logger.log(Level.SEVERE, "Were not able to create any algorithm in: " + algorithmManagerRoot);
            throw new WatermarkException("Were not able to parse any algorithm in: " + algorithmManagerRoot);
        }
    }

    /**
     * Parses all info on algorithms in the given XML-Document.
     *
     * @throws WatermarkException if unrecoverable errors occured.
     * @param algorithmsXML XML-Object holding information on algorithms.
     */
    private void parseAlgoDescriptionXML(Document algorithmsXML) throws WatermarkException {
        // Get all algorithm-tags
        NodeList algorithms = algorithmsXML.getElementsByTagName(AlgorithmManager.ALGORITHM_TAG);
        // Create some helping classes
        Element currentChild;
        Element currentEmbedderElement;
        Element currentDetectorElement;
        NodeList currentList;
        Algorithm algorithm;
        AlgorithmParameter algorithmParameter;
        // A TreeMap with all parameters from the current algorithm. Used to merge param data
        // with fraction information from ordered-param
        TreeMap<String, AlgorithmParameter> workingParameters;

        // Iterate over all algorithm tags
        for (int i = 0; i < algorithms.getLength(); i++) {
            // i must be the index for the current algorithm
            currentChild = (Element) algorithms.item(i);
            String algorithmName = currentChild.getAttribute(AlgorithmManager.ALGORITHM_ATTRIBUTE_TAG);
            // Algorithm names must be unique. Checked before anything is stored, so a duplicate
            // leaves the first algorithm as it is.
            if (algorithmPrototypes.containsKey(algorithmName)) {
                throw new WatermarkException("Erm, duplicate Algorithm identifier, bailing out...");
            }
            algorithm = new Algorithm(algorithmName);
            // Iterate over all children of this algorithm (I assume only one description is possible)
            NodeList descriptions = currentChild.getElementsByTagName(AlgorithmManager.DESCRIPTION_TAG);
            // getElementsByTagName searches all descendants, not only direct children. With
            // several description elements, the last one wins.
            for (int j = 0; j < descriptions.getLength(); j++) {
                Element description = (Element) descriptions.item(j);
                algorithm.setDescription(description.getTextContent());
            }
            // Get mediatypes
            Element mediaTypesElement = (Element) currentChild.getElementsByTagName(AlgorithmManager.MEDIATYPES_TAG).item(0);
            NodeList mediatypes = mediaTypesElement.getElementsByTagName(AlgorithmManager.MEDIATYPE_TAG);
            for (int j = 0; j < mediatypes.getLength(); j++) {
                Element mediatype = (Element) mediatypes.item(j);
                algorithm.addMediatype(mediatype.getTextContent());
            }
            // Get the regex
            NodeList allowedCharacters = currentChild.getElementsByTagName(AlgorithmManager.ALLOWED_CHARACTERS_TAG);
            // With several allowed-characters elements, the last one sets the regex.
            for (int j = 0; j < allowedCharacters.getLength(); j++) {
                Element allowedCharactersElement = (Element) allowedCharacters.item(j);
                algorithm.setRegex(allowedCharactersElement.getTextContent());
            }
            // Build workingParameters from param-Tags
            NodeList parameters = currentChild.getElementsByTagName(AlgorithmManager.PARAMETER_TAG);
            workingParameters = new TreeMap<String, AlgorithmParameter>();
            for (int j = 0; j < parameters.getLength(); j++) {
                Element parameter = (Element) parameters.item(j);
                String parameterName = parameter.getAttribute(AlgorithmManager.PARAMETER_ID_TAG);
                algorithmParameter = new AlgorithmParameter(parameterName);
                algorithmParameter.setDefaultValue(parameter.getAttribute(AlgorithmManager.PARAMETER_DEFAULT_TAG));
                algorithmParameter.setDescription(parameter.getAttribute(AlgorithmManager.PARAMETER_DESCRIPTION_TAG));
                algorithmParameter.setType(parameter.getAttribute(AlgorithmManager.PARAMETER_TYPE_TAG));
                // The current value starts out equal to the default attribute.
                algorithmParameter.setValue(parameter.getAttribute(AlgorithmManager.PARAMETER_DEFAULT_TAG));
                algorithmParameter.setLabel(parameter.getAttribute(AlgorithmManager.PARAMETER_LABEL_TAG));
                NodeList options = parameter.getElementsByTagName(AlgorithmManager.OPTION_TAG);
                for (int k = 0; k < options.getLength(); k++) {
                    Element optionsElement = (Element) options.item(k);
                    algorithmParameter.addOption(optionsElement.getAttribute(AlgorithmManager.OPTION_ID_TAG), optionsElement.getAttribute(AlgorithmManager.OPTION_VALUE_TAG));
                }
                // A second param with the same name replaces the first.
                workingParameters.put(parameterName, algorithmParameter);
            }
            // Get embedders
            NodeList embedders = currentChild.getElementsByTagName(AlgorithmManager.EMBEDDER_TAG);
            for (int j = 0; j < embedders.getLength(); j++) {
                currentEmbedderElement = (Element) embedders.item(j);
                // First the class embedder
                currentList = currentEmbedderElement.getElementsByTagName(AlgorithmManager.EMBEDDER_CLASS_TAG);
                for (int k = 0; k < currentList.getLength(); k++) {
                    Element embedderClassElement = (Element) currentList.item(k);
                    try {
                        // Create the urlClassLoader as a child-classloader of the current loader
                        String watermarkFolder = algorithmsXML.getDocumentURI();
                        // Cut off the algoDescription.xml to get the root
                        watermarkFolder = watermarkFolder.substring(0, watermarkFolder.length() - AlgorithmManager.ALGO_DESCRIPTION_FILE.length());
                        URL[] url_array = {new URL(watermarkFolder)};
                        try {
                            // Create new URLClassLoader
                            URLClassLoader ucl = new URLClassLoader(url_array, getClass().getClassLoader());
                            // Get the fully qualified name of embedder class.
                            String binaryName = embedderClassElement.getTextContent();
                            try {
                                // Get the watermarkembedder of that class
                                WatermarkEmbedder wm_embed = (WatermarkEmbedder) ucl.loadClass(binaryName).newInstance();
                                // Is the embedder URI-based?
                                if (wm_embed instanceof URIWatermarkEmbedder) {
                                    // An algorithm whose embedder and detector are both URI-based
                                    // is added twice, so this list can hold duplicate names.
                                    this.algorithmsSuitableForURI.add(algorithmName);
                                }
                                // Is the embedder stream-based?
                                if (wm_embed instanceof StreamWatermarkEmbedder) {
                                    this.algorithmsSuitableForStreams.add(algorithmName);
                                }
                                // Only the class is kept. The instance created above serves to
                                // test its type, and getAlgorithm creates a fresh instance for
                                // every request, so the class needs a public no-argument
                                // constructor.
                                embedderClassForAlgorithm.put(algorithmName, wm_embed.getClass());
                                List<String> orderedParameters = new ArrayList<String>();
                                // The list and the configuration are stored before the
                                // ordered-params are read, so an embedder without any
                                // ordered-param gets empty entries.
                                orderedEmbedderParametersForAlgorithm.put(algorithmName, orderedParameters);
                                if (embedderConfiguration.get(algorithmName) == null) {
                                    embedderConfiguration.put(algorithmName, new TreeMap<String, AlgorithmParameter>());
                                }
                                NodeList orderedEmbedderParameters = currentEmbedderElement.getElementsByTagName(AlgorithmManager.ORDERED_PARAM_TAG);
                                // Run through all elements of this
                                for (int n = 0; n < orderedEmbedderParameters.getLength(); n++) {
                                    Element paramNode = (Element) orderedEmbedderParameters.item(n);
                                    // Get the parameter from the workingParameters-list
                                    AlgorithmParameter algoParamOld = workingParameters.get(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_NAME));
                                    // Create a duplicate of our algoParam before we modify this...
                                    try {
                                        // The shared working parameter is copied before prefix,
                                        // quoting, file type and necessity are set, so the
                                        // embedder's ordered-param attributes do not leak into the
                                        // detector's copy of the same parameter or into
                                        // workingParameters.
                                        AlgorithmParameter algoParamNew = new AlgorithmParameter(algoParamOld);
                                        // Now modify this
                                        algoParamNew.setPrefix(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_PREFIX));
                                        // parseBoolean is true only for "true" in any letter
                                        // case; a missing inQuotes attribute reads as "" and gives
                                        // false.
                                        algoParamNew.setInQuotes(Boolean.parseBoolean(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_QUOTES)));
                                        algoParamNew.setFiletype(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_FILETYPE));
                                        algoParamNew.setNecessity(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_NECESSITY));
                                        embedderConfiguration.get(algorithmName).put(algoParamNew.getName(), algoParamNew);
                                        // The map holds this list object, so it ends up with all
                                        // ordered-param names in document order.
                                        orderedParameters.add(algoParamNew.getName());
                                    } catch (NullPointerException e) {
                                        logger.log(Level.SEVERE, "Error creating algorithm " + algorithmName + ". Found tag " + AlgorithmManager.ORDERED_PARAM_TAG + " without appropriate " + AlgorithmManager.PARAMETER_TAG + " in document " + algorithmsXML, e);
                                        throw new IllegalParameterException("Found tag " + AlgorithmManager.ORDERED_PARAM_TAG + " without appropriate " + AlgorithmManager.PARAMETER_TAG + " in document " + algorithmsXML, e);
                                    }
                                }
                            } catch (NoClassDefFoundError e) {
                                logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Could not instantiate embedder class", e);
                                throw new DynamicClassProcessingException("Could not instantiate embedder class for algorithm " + algorithmName, e);
                            } catch (InstantiationException e) {
                                logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Could not instantiate embedder class", e);
                                throw new DynamicClassProcessingException("Could not instantiate embedder class for algorithm " + algorithmName, e);
                            } catch (IllegalAccessException e) {
                                logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Illegal access to embedder class", e);
                                throw new DynamicClassProcessingException("Illegal access to embedder class for algorithm " + algorithmName, e);
                            } catch (ClassNotFoundException e) {
                                logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Embedder-Class not found.", e);
                                throw new XMLProcessingException("Could not load class " + embedderClassElement.getTextContent() + " for algorithm " + algorithmName, e);
                            }
                        } catch (DOMException e) {
                            logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Could not read text content of embedder-class element " + embedderClassElement, e);
                            throw new XMLProcessingException("Could not read text content of embedder-class element " + embedderClassElement, e);
                        }
                    } catch (MalformedURLException e) {
                        logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". URL of watermark folder malformed.", e);
                        throw new InvalidURIException("URL of watermark folder for algorithm " + algorithmName + " malformed", e);
                    }
                }
                // Then the exe-class
                currentList = currentEmbedderElement.getElementsByTagName(AlgorithmManager.EMBEDDER_EXE_TAG);
                for (int k = 0; k < currentList.getLength(); k++) {
                    Element embedderExeElement = (Element) currentList.item(k);
                    String watermarkFolder = algorithmsXML.getDocumentURI();
                    // Turns a URI of the form "file:C:/x/algoDescription.xml" into
                    // "file:/C:/x/algoDescription.xml" so the URI constructor below gets an
                    // absolute, hierarchical file URI. URIs already starting with "file:/" are
                    // left as they are.
                    if (!watermarkFolder.startsWith("file:/")) {
                        // Remove one subitem (i. e. file:)
                        watermarkFolder = watermarkFolder.substring("file:".length());
                        // Add one shlash to make a full file-uri
                        watermarkFolder = "file:/" + watermarkFolder;
                    }
                    // Remove "..../algoDescription.xml" at the end
                    watermarkFolder = watermarkFolder.substring(0, (watermarkFolder.length() - (AlgorithmManager.ALGO_DESCRIPTION_FILE.length() + 1)));
                    String embedderExePath = watermarkFolder + '/' + embedderExeElement.getAttribute(AlgorithmManager.EMBEDDER_EXE_PATH);
                    try {
                        // The URI form is used so that escapes in the document URI, such as "%20",
                        // are decoded; a space written literally in the path attribute makes the
                        // URI invalid and ends in the URISyntaxException branch.
                        File exeFile = new File(new URI(embedderExePath)).getCanonicalFile();
                        // With several exe elements, the last one defines the path for the
                        // algorithm.
                        exeEmbedderPathForAlgorithm.put(algorithmName, exeFile.getCanonicalPath());
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Could not resolve filename of EXE-Embedder: " + embedderExePath, e);
                        throw new IllegalParameterException("Could not resolve filename of EXE-Embedder: " + embedderExePath, e);
                    } catch (URISyntaxException e) {
                        logger.log(Level.SEVERE, "Error while creating URI from: " + embedderExePath, e);
                        throw new IllegalParameterException("Error while creating URI from: " + embedderExePath, e);
                    }

                }
                // Then the dll-class
                currentList = currentEmbedderElement.getElementsByTagName(AlgorithmManager.EMBEDDER_DLL_TAG);
                for (int k = 0; k < currentList.getLength(); k++) {
                    Element embedderDllListElement = (Element) currentList.item(k);
                    String watermarkFolder = algorithmsXML.getDocumentURI();
                    // Unlike the EXE branch, "file:" is stripped and the rest is used as a plain
                    // file path, e.g. "file:/C:/x/algoDescription.xml" becomes
                    // "/C:/x/algoDescription.xml" and then "/C:/x" after the next cut. new
                    // File(String) does not decode URI escapes.
                    watermarkFolder = watermarkFolder.substring("file:".length());
                    // Remove "..../algoDescription.xml" at the end
                    watermarkFolder = watermarkFolder.substring(0, (watermarkFolder.length() - (AlgorithmManager.ALGO_DESCRIPTION_FILE.length() + 1)));
                    String dllEmbedderPath = watermarkFolder + '/' + embedderDllListElement.getAttribute(AlgorithmManager.EMBEDDER_DLL_PATH);
                    try {
                        File dllFile = new File(dllEmbedderPath).getCanonicalFile();
                        DllEmbedder embed = algorithm.getEmbedder(DllEmbedder.class);
                        embed.setDllEmbedderPath(dllFile.getCanonicalPath());
                    } catch (IOException ioe) {
                        logger.log(Level.SEVERE, "Could not resolve filename of DLL-Embedder: " + dllEmbedderPath, ioe);
                        throw new IllegalParameterException("Could not resolve filename of DLL-Embedder: " + dllEmbedderPath, ioe);
                    }

                }
            }
            // Get all detectors
            NodeList detectors = currentChild.getElementsByTagName(AlgorithmManager.DETECTOR_TAG);
            for (int j = 0; j < detectors.getLength(); j++) {
                currentDetectorElement = (Element) detectors.item(j);
                // First the class-detector
                currentList = currentDetectorElement.getElementsByTagName(AlgorithmManager.DETECTOR_CLASS_TAG);
                for (int k = 0; k < currentList.getLength(); k++) {
                    Element detectorClassElement = (Element) currentList.item(k);
                    // Create the urlClassLoader as a child-classloader of the current loader
                    String watermarkFolder = algorithmsXML.getDocumentURI();
                    // Same cut as for the embedder class: only the 19 characters of the file name
                    // are removed, so the folder URL keeps its trailing slash for URLClassLoader.
                    watermarkFolder = watermarkFolder.substring(0, watermarkFolder.length() - AlgorithmManager.ALGO_DESCRIPTION_FILE.length());
                    try {
                        URL[] url_array = {new URL(watermarkFolder)};
                        URLClassLoader ucl = new URLClassLoader(url_array, getClass().getClassLoader());
                        try {
                            // Get the fully qualified name of detector class.
                            String binaryName = detectorClassElement.getTextContent();
                            try {
                                // Get the watermarkdetector of that class
                                WatermarkDetector wm_detect = (WatermarkDetector) ucl.loadClass(binaryName).newInstance();
                                // Is the detector URI-based?
                                if (wm_detect instanceof URIWatermarkDetector) {
                                    this.algorithmsSuitableForURI.add(algorithmName);
                                }
                                // Is the detector stream-based?
                                if (wm_detect instanceof StreamWatermarkDetector) {
                                    this.algorithmsSuitableForStreams.add(algorithmName);
                                }
                                detectorClassForAlgorithm.put(algorithmName, wm_detect.getClass());
                                List<String> orderedParameters = new ArrayList<String>();
                                // Stored before the ordered-params are read, as for the embedder.
                                orderedDetectorParametersForAlgorithm.put(algorithmName, orderedParameters);
                                if (detectorConfiguration.get(algorithmName) == null) {
                                    detectorConfiguration.put(algorithmName, new TreeMap<String, AlgorithmParameter>());
                                }
                                NodeList orderedDetectorParameters = currentDetectorElement.getElementsByTagName(AlgorithmManager.ORDERED_PARAM_TAG);
                                // Run through all elements of this
                                for (int n = 0; n < orderedDetectorParameters.getLength(); n++) {
                                    Element paramNode = (Element) orderedDetectorParameters.item(n);
                                    // Get the thing from the algorithmParameters list
                                    AlgorithmParameter algoParamOld = workingParameters.get(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_NAME));
                                    // Create a duplicate of our algoParam before we modify this...
                                    try {
                                        // Copy for the same reason as for the embedder: the
                                        // detector gets its own prefix, quoting, file type and
                                        // necessity without changing the shared working parameter.
                                        AlgorithmParameter algoParamNew = new AlgorithmParameter(algoParamOld);
                                        // Now modify this
                                        algoParamNew.setPrefix(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_PREFIX));
                                        algoParamNew.setInQuotes(Boolean.parseBoolean(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_QUOTES)));
                                        algoParamNew.setFiletype(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_FILETYPE));
                                        algoParamNew.setNecessity(paramNode.getAttribute(AlgorithmManager.ORDERED_PARAM_NECESSITY));
                                        detectorConfiguration.get(algorithmName).put(algoParamNew.getName(), algoParamNew);
                                        orderedParameters.add(algoParamNew.getName());
                                    } catch (NullPointerException e) {
                                        logger.log(Level.SEVERE, "Error creating algorithm " + algorithmName + ". Found tag " + AlgorithmManager.ORDERED_PARAM_TAG + " without appropriate " + AlgorithmManager.PARAMETER_TAG + " in document " + algorithmsXML, e);
                                        throw new WatermarkException("Found tag " + AlgorithmManager.ORDERED_PARAM_TAG + " without appropriate " + AlgorithmManager.PARAMETER_TAG + " in document " + algorithmsXML, e);
                                    }
                                }
                            } catch (NoClassDefFoundError e) {
                                logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Could not instantiate detector class", e);
                                throw new DynamicClassProcessingException("Could not instantiate detector class for algorithm " + algorithmName, e);
                            } catch (InstantiationException e) {
                                logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Could not instantiate detector class", e);
                                throw new DynamicClassProcessingException("Could not instantiate detector class for algorithm " + algorithmName, e);
                            } catch (IllegalAccessException e) {
                                logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Illegal access to detector class", e);
                                throw new DynamicClassProcessingException("Illegal access to detector class for algorithm " + algorithmName, e);
                            } catch (ClassNotFoundException e) {
                                logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Could not load class " + detectorClassElement.getTextContent(), e);
                                throw new DynamicClassProcessingException("Could not load class " + detectorClassElement.getTextContent() + " for algorithm " + algorithmName, e);
                            }
                        } catch (DOMException e) {
                            logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". Could not read text content of detector-class element " + detectorClassElement, e);
                            throw new XMLProcessingException("Could not read text content of detector-class element " + detectorClassElement, e);
                        }
                    } catch (MalformedURLException e) {
                        logger.log(Level.SEVERE, "Error creating algorithm: " + algorithmName + ". URL of watermark folder malformed:", e);
                        throw new InvalidURIException("URL of watermark folder for algorithm " + algorithmName + " malformed.", e);
                    }
                }
                // Then the exe-class
                currentList = currentDetectorElement.getElementsByTagName(AlgorithmManager.DETECTOR_EXE_TAG);
                for (int k = 0; k < currentList.getLength(); k++) {
                    Element detectorExeElement = (Element) currentList.item(k);
                    String watermarkFolder = algorithmsXML.getDocumentURI();
                    if (!watermarkFolder.startsWith("file:/")) {
                        // Remove one subitem (i. e. file:)
                        watermarkFolder = watermarkFolder.substring("file:".length());
                        // Add one slash to make a full file-uri
                        watermarkFolder = "file:/" + watermarkFolder;
                    }
                    // Remove "..../algoDescription.xml" at the end
                    watermarkFolder = watermarkFolder.substring(0, (watermarkFolder.length() - (AlgorithmManager.ALGO_DESCRIPTION_FILE.length() + 1)));
                    String detectorExePath = watermarkFolder + '/' + detectorExeElement.getAttribute(AlgorithmManager.DETECTOR_EXE_PATH);
                    try {
                        // Get a cannonical path from the uri
                        File exeFile = new File(new URI(detectorExePath)).getCanonicalFile();
                        exeDetectorPathForAlgorithm.put(algorithmName, exeFile.getCanonicalPath());
                    } catch (IOException e) {
                        logger.log(Level.SEVERE, "Could not resolve filename of EXE-Detector: " + detectorExePath, e);
                        throw new IllegalParameterException("Could not resolve filename of EXE-Detector: " + detectorExePath, e);
                    } catch (URISyntaxException e) {
                        logger.log(Level.SEVERE, "Error while creating URI from: " + detectorExePath, e);
                        throw new IllegalParameterException("Error while creating URI from: " + detectorExePath, e);
                    }

                }
                // Then the dll-class
                currentList = currentDetectorElement.getElementsByTagName(AlgorithmManager.DETECTOR_DLL_TAG);
                for (int k = 0; k < currentList.getLength(); k++) {
                    Element detectorDllListElement = (Element) currentList.item(k);
                    String watermarkFolder = algorithmsXML.getDocumentURI();
                    // remove the file: before our absolute-path
                    watermarkFolder = watermarkFolder.substring("file:".length());
                    // Remove "..../algoDescription.xml" at the end
                    watermarkFolder = watermarkFolder.substring(0, (watermarkFolder.length() - (AlgorithmManager.ALGO_DESCRIPTION_FILE.length() + 1)));
                    String dllDetectorPath = watermarkFolder + '/' + detectorDllListElement.getAttribute(AlgorithmManager.DETECTOR_DLL_PATH);
                    try {
                        File dllFile = new File(dllDetectorPath).getCanonicalFile();
                        DllDetector detect = algorithm.getDetector(DllDetector.class);
                        detect.setDllDetectorPath(dllFile.getCanonicalPath());
                    } catch (IOException ioe) {
                        logger.log(Level.SEVERE, "Could not resolve filename of DLL-Detector: " + dllDetectorPath, ioe);
                        throw new IllegalParameterException("Could not resolve filename of DLL-Detector: " + dllDetectorPath, ioe);
                    }

                }
            }
            algorithmPrototypes.put(algorithmName, algorithm);
            logger.finer("Instantiated new Algorithm: " + algorithmName);
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Configuration">
    /**
     * Method to set a parameter for both the embedder and the detector of an algorithm.
     *
     * @param algorithmName    name of the algorithm
     * @param algorithmParameter parameter to set
     */
    public void setConfiguration(String algorithmName, AlgorithmParameter algorithmParameter) {
        // Requires an entry for the algorithm in both maps, which exists only once an embedder
        // class and a detector class were parsed for it. The given object is stored
        // as it is and is copied into every algorithm created afterwards by getAlgorithm.
        this.embedderConfiguration.get(algorithmName).put(algorithmParameter.getName(), algorithmParameter);
        this.detectorConfiguration.get(algorithmName).put(algorithmParameter.getName(), algorithmParameter);
    }

    /**
     * Method to set a parameter with a certain algorithm.
     *
     * @param algorithmName         name of the algorithm
     * @param algorithmParameter parameter to set
     */
    public void setEmbedderConfiguration(String algorithmName, AlgorithmParameter algorithmParameter) {
        // Requires an embedder configuration for the algorithm. The change affects only algorithms
        // obtained afterwards.
        this.embedderConfiguration.get(algorithmName).put(algorithmParameter.getName(), algorithmParameter);
    }

    /**
     * Method to get a single type of parameter of an embedder.
     *
     * @param algorithmName         name of the algorithm
     * @param algorithmParameterName name of the parameter to get
     * @return the embedder parameter with that name
     */
    public AlgorithmParameter getEmbedderConfiguration(String algorithmName, String algorithmParameterName) {
        // Returns the stored object, not a copy, so changes to it show up in every algorithm
        // created later.
        return this.embedderConfiguration.get(algorithmName).get(algorithmParameterName);
    }

    /**
     * Method to set a parameter with an detector.
     *
     * @param algorithmName         name of the algorithm
     * @param algorithmParameter parameter to set
     */
    public void setDetectorConfiguration(String algorithmName, AlgorithmParameter algorithmParameter) {
        // Requires a detector configuration for the algorithm. The change affects only algorithms
        // obtained afterwards.
        this.detectorConfiguration.get(algorithmName).put(algorithmParameter.getName(), algorithmParameter);
    }

    /**
     * Method to get a single type of parameter of a detector.
     *
     * @param algorithmName         name of the algorithm
     * @param algorithmParameterName name of the parameter to get
     * @return the detector parameter with that name
     */
    public AlgorithmParameter getDetectorConfiguration(String algorithmName, String algorithmParameterName) {
        // Returns the stored object, not a copy, so changes to it show up in every algorithm
        // created later.
        return this.detectorConfiguration.get(algorithmName).get(algorithmParameterName);
    }
// </editor-fold>

    /**
     * Method to get instance of a certain algorithms
     *
     * @param algorithmName the requested algorithm
     * @return The Algorithm itself with all needed embedders and detectors. Null is returned if the algorithm is not
     * registered.
     */
    public Algorithm getAlgorithm(String algorithmName) {
        if (this.algorithmPrototypes.get(algorithmName) != null) {
            Algorithm algorithm = this.algorithmPrototypes.get(algorithmName);
            try {
                // Every call returns a new clone with fresh embedder and detector instances, so
                // callers never share state with the prototype or with each other.
                Algorithm clonedAlgorithm = (Algorithm) algorithm.clone();
                try {
                    // Set the embedders...
                    Class<? extends WatermarkEmbedder> embedderClass = this.embedderClassForAlgorithm.get(algorithmName);
                    if (embedderClass != null) {
                        WatermarkEmbedder embedder = embedderClass.newInstance();
                        clonedAlgorithm.setEmbedder(embedder);
                        // Set the ordered commandline-parameters
                        List<String> copiedOrderedEmbedderParameters = new ArrayList<String>(this.orderedEmbedderParametersForAlgorithm.get(algorithmName));
                        embedder.setOrderedParameters(copiedOrderedEmbedderParameters);
                        // Set the parameters this algorithm has
                        TreeMap<String, AlgorithmParameter> copiedEmbedderConfiguration = new TreeMap<String, AlgorithmParameter>();
                        for (Map.Entry<String, AlgorithmParameter> currentAlgorithmParameterEntry : embedderConfiguration.get(algorithmName).entrySet()) {
                            copiedEmbedderConfiguration.put(currentAlgorithmParameterEntry.getKey(), new AlgorithmParameter(currentAlgorithmParameterEntry.getValue()));
                        }
                        embedder.setParameters(copiedEmbedderConfiguration);
                        // Set the exe-embedder path
                        if (embedder instanceof ExeEmbedder) {
                            ExeEmbedder exeEmbedder = (ExeEmbedder) embedder;
                            // The path is set before init below, so init can rely on it.
                            exeEmbedder.setExeEmbedderPath(this.exeEmbedderPathForAlgorithm.get(algorithmName));
                        }
                    }
                    // Set the detectors...
                    Class<? extends WatermarkDetector> detectorClass = this.detectorClassForAlgorithm.get(algorithmName);
                    if (detectorClass != null) {
                        WatermarkDetector detector = detectorClass.newInstance();
                        clonedAlgorithm.setDetector(detector);
                        // Set the ordered commandline-parameters
                        List<String> copiedOrderedDetectorParameters = new ArrayList<String>(this.orderedDetectorParametersForAlgorithm.get(algorithmName));
                        detector.setOrderedParameters(copiedOrderedDetectorParameters);
                        // Set the parameters this algorithm has
                        TreeMap<String, AlgorithmParameter> copiedDetectorConfiguration = new TreeMap<String, AlgorithmParameter>();
                        for (Map.Entry<String, AlgorithmParameter> currentAlgorithmParameterEntry : this.detectorConfiguration.get(algorithmName).entrySet()) {
                            copiedDetectorConfiguration.put(currentAlgorithmParameterEntry.getKey(), new AlgorithmParameter(currentAlgorithmParameterEntry.getValue()));
                        }
                        detector.setParameters(copiedDetectorConfiguration);
                        // Set the exe-detector path
                        if (detector instanceof ExeDetector) {
                            ExeDetector exeDetector = (ExeDetector) detector;
                            exeDetector.setExeDetectorPath(this.exeDetectorPathForAlgorithm.get(algorithmName));
                        }
                    }
                    // Init the embedder...
                    try {
                        WatermarkEmbedder watermarkEmbedder = clonedAlgorithm.getEmbedder(WatermarkEmbedder.class);
                        if (watermarkEmbedder != null) {
                            // Parameters, order and EXE path are all set before init runs.
                            watermarkEmbedder.init();
                        } else {
                            logger.log(Level.WARNING, "The Algorithm " + algorithmName + " does not have any Embedder. Proceeding though.");
                        }
                    } catch (WatermarkException we) {
                        logger.log(Level.WARNING, "Removing embedder from Algorithm " + algorithmName + ", because instantiation failed.", we);
                        // A failed init removes only the embedder; the algorithm is still
                        // returned, possibly with only a detector.
                        clonedAlgorithm.setEmbedder(null);
                    }
                    // Init the detector...
                    try {
                        WatermarkDetector watermarkDetector = clonedAlgorithm.getDetector(WatermarkDetector.class);
                        if (watermarkDetector != null) {
                            watermarkDetector.init();
                        } else {
                            logger.log(Level.WARNING, "The Algorithm " + algorithmName + " does not have any Detector. Proceeding though.");
                        }
                    } catch (WatermarkException we) {
                        logger.log(Level.WARNING, "Removing detector from Algorithm " + algorithmName + ", because instantiation failed.");
                        // Same as for the embedder: only the detector is dropped, and the
                        // algorithm is still returned.
                        clonedAlgorithm.setDetector(null);
                    }
                    return clonedAlgorithm;
                } catch (IllegalAccessException iae) {
                    logger.log(Level.SEVERE, "Exception while instantiating class.", iae);
                    return null;
                } catch (InstantiationException ie) {
                    logger.log(Level.SEVERE, "Exception while instantiating class.", ie);
                    return null;
                }
            } catch (CloneNotSupportedException e) {
                // A failed clone also returns null, so callers cannot tell it apart from an
                // unknown algorithm name.
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Gets all algorithm names of the current AlgorithmRoot
     *
     * @return List with the algorithmnames.
     */
    public List<String> getAllAlgorithms() {
        // Returns a copy of the names in the TreeMap's sorted order.
        return new ArrayList<String>(this.algorithmPrototypes.keySet());
    }

    /**
     * Gets all algorithm names usable with an URI
     *
     * @return List with the algorithmnames that can be used with an URI.
     */
    public List<String> getAlgorithmNamesSuitableForURI() {
        // Returns the live list, which may contain duplicates and is replaced on rebuild.
        return this.algorithmsSuitableForURI;
    }

    /**
     * Gets all algorithm names usable with a Stream
     *
     * @return List with the algorithmnames that can be used with a Stream.
     */
    public List<String> getAlgorithmNamesSuitableForStreams() {
        // Returns the live list, which may contain duplicates and is replaced on rebuild.
        return this.algorithmsSuitableForStreams;
    }

    /**
     * Gets all algorithms suitable for a certain mediatype.
     *
     * @param mimeType The mediatype of the file to find algorithms for
     * @return List with all algorithm names
     */
    public List<String> getAlgorithmsByMimeType(String mimeType) {

        List<String> suitableAlgorithms = new ArrayList<String>();
        for (Map.Entry<String, Algorithm> currentEntry : this.algorithmPrototypes.entrySet()) {
            String algorithmName = currentEntry.getKey();
            Algorithm algorithm = currentEntry.getValue();
            List<String> mediaTypes = algorithm.getMediatypes();
            for (String mediaType : mediaTypes) {
                if (matchMimeTypes(mimeType, mediaType)) {
                    suitableAlgorithms.add(algorithmName);
                }
            }
        }

        return suitableAlgorithms;
    }

    /**
     * Match two mime types. A "*" subtype on either side matches any subtype.
     *
     * @param mimeType1 The requested mime type
     * @param mimeType2 The provided mime type
     * @return true iff both mime types match.
     */
    private boolean matchMimeTypes(String mimeType1, String mimeType2) {
        String[] splittedMimeType1 = mimeType1.split("/");
        String[] splittedMimeType2 = mimeType2.split("/");
        boolean isEqual = false;
        // Both sides must split into exactly type and subtype. "image" and "image/" (split drops
        // trailing empty parts) never match.
        if ((splittedMimeType1.length != 2) || (splittedMimeType2.length != 2)) {
            isEqual = false;
        } else {
            if (splittedMimeType1[0].equals(splittedMimeType2[0])) {
                if (splittedMimeType1[1].equals(splittedMimeType2[1])) {
                    isEqual = true;
                } else if (splittedMimeType1[1].equals("*") || splittedMimeType2[1].equals("*")) {
                    isEqual = true;
                } else {
                    isEqual = false;
                }
            } else {
                isEqual = false;
            }
        }
        return isEqual;
    }

    public static boolean areEmbedderParametersValid(String algoName) {
        boolean valid = true;
        try {
            // Builds a complete algorithm, including init, on every call. An unknown name or a
            // missing embedder ends in the NullPointerException branch and gives false.
            AlgorithmManager algoMan = AlgorithmManager.getInstance();
            Algorithm algo = algoMan.getAlgorithm(algoName);
            WatermarkEmbedder wm_embed = algo.getEmbedder(WatermarkEmbedder.class);
            List<String> orderedParameters = wm_embed.getOrderedParameters();
            for (String paramName : orderedParameters) {
                AlgorithmParameter algoParam = wm_embed.getParameter(paramName);
                if ("required".equals(algoParam.getNecessity())) {
                    // Only a null value counts as missing; an empty string is accepted.
                    if (algoParam.getValue() == null) {
                        valid = false;
                        break;
                    }
                }
            }
        } catch (WatermarkException wme) {
            valid = false;
        } catch (NullPointerException npe) {
            valid = false;
        }
        return valid;
    }

    public static boolean areDetectorParametersValid(String algoName) {
        boolean valid = true;
        try {
            // Builds a complete algorithm, including init, on every call. An unknown name or a
            // missing detector ends in the NullPointerException branch and gives false.
            AlgorithmManager algoMan = AlgorithmManager.getInstance();
            Algorithm algo = algoMan.getAlgorithm(algoName);
            WatermarkDetector wm_detect = algo.getDetector(WatermarkDetector.class);
            List<String> orderedParameters = wm_detect.getOrderedParameters();
            for (String paramName : orderedParameters) {
                AlgorithmParameter algoParam = wm_detect.getParameter(paramName);
                if ("required".equals(algoParam.getNecessity())) {
                    // Only a null value counts as missing; an empty string is accepted.
                    if (algoParam.getValue() == null) {
                        valid = false;
                        break;
                    }
                }
            }
        } catch (WatermarkException wme) {
            valid = false;
        } catch (NullPointerException npe) {
            valid = false;
        }
        return valid;
    }
}
