/*
 * Finds a watermark message in a stream of 16-bit PCM audio by passing frames through JNI to a
 * native detector and then reading back the message it has built up. Each setting is held as a
 * named string parameter. initializeParameters parses these into fields, and the native initialize
 * call turns them into a detector id that every later native call uses. Either init or
 * initWithoutAlgoman must run before detect, so that the library is loaded and detectorId exists.
 * detect feeds frames until the score reaches the threshold, the time limit passes or the stream
 * ends, and returns a message only in the first two cases.
 */
package de.fraunhofer.sit.watermarking.sitmark.audio;

import de.fraunhofer.sit.watermarking.algorithmmanager.AlgorithmParameter;
import de.fraunhofer.sit.watermarking.algorithmmanager.WatermarkMessage;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.DetectorPrototype;
import de.fraunhofer.sit.watermarking.algorithmmanager.detector.StreamWatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IOOperationException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;
import de.fraunhofer.sit.watermarking.sitmark.jnihelper.LibraryLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

public class SITMarkAudioAnnotationDetector extends DetectorPrototype implements  StreamWatermarkDetector {
	
	public static final String AUDIOANN_WRAPPER_LIBRARY_PARAM = "AudioAnnotationWrapperLibrary";
    /**
	 * Length of the message without crc
	 */
	public static final String AUDIOANN_NET_MESSAGE_LENGTH_PARAM = "NetMessageLength";
	
	public static final String AUDIOANN_FREQ_MIN_PARAM = "FreqMin";
	public static final String AUDIOANN_FREQ_MAX_PARAM = "FreqMax";
	public static final String AUDIOANN_ECC_TYPE_PARAM = "ErrorCorrectionType";
	public static final String AUDIOANN_WM_REDUNDANCY_PARAM = "WMRedundancy";
	public static final String AUDIOANN_SAMPLE_FREQUENCY_PARAM = "SampleFrequence";
	public static final String AUDIOANN_RINGBUFFER_LENGTH_PARAM = "RingbufferLength";
	public static final String AUDIOANN_LOG_FILE_PARAM = "LogFilePath";
	public static final String AUDIOANN_SCORE_THRESHOLD_PARAM = "ScoreThreshold";
	public static final String AUDIOANN_RETURN_TIME_PARAM = "ReturnTime";
	public static final String AUDIOANN_MINIMUM_FEED_CALLS = "MinimumFeedCalls";	
	
	/**
	 * Equals 0.5^10 = 1/1024. Early feeds are scaled by this so they rarely count as a hit: a raw
	 * score of 0.9 becomes about 0.00088, far below the default threshold of 0.5.
	 */
	private static final double BELOW_MINIMUM_FEED_CALLS_PENALTY								= 0.5d*0.5d*0.5d*0.5d*0.5d*0.5d*0.5d*0.5d*0.5d*0.5d;

	protected int netMessLen;
	protected int freqMin;
	protected int freqMax;
	protected int useEcc;
	protected int wmRedundancy;
	protected int sampleFreq;
	protected int ringBufferLength;
	protected String outLog;
	protected double scoreThreshold;
	protected int maxReturnTime;
		
	/**
	 * Handle returned by the native initialize and passed to every other native method; each
	 * reinitialize replaces it.
	 */
	private int detectorId;
	private int minimumFeedCalls;
	
	/**
	 * Discards any parameters already set, installs defaults, loads the wrapper library by its
	 * plain name through System.loadLibrary and then creates a detector.
	 */
	public void initWithoutAlgoman() throws WatermarkException
	{
		this.setParameters(new TreeMap<String, AlgorithmParameter>());
		initParam(AUDIOANN_WRAPPER_LIBRARY_PARAM, "SITMarkAudioAnnotation");
		initParam(AUDIOANN_NET_MESSAGE_LENGTH_PARAM, "24");
		initParam(AUDIOANN_FREQ_MIN_PARAM, "2000");
		initParam(AUDIOANN_FREQ_MAX_PARAM, "10000");
		initParam(AUDIOANN_ECC_TYPE_PARAM, "1");
		initParam(AUDIOANN_WM_REDUNDANCY_PARAM, "2");
		initParam(AUDIOANN_SAMPLE_FREQUENCY_PARAM, "44100");
		initParam(AUDIOANN_RINGBUFFER_LENGTH_PARAM, "-1");
		initParam(AUDIOANN_LOG_FILE_PARAM, "ignore.log");
		initParam(AUDIOANN_SCORE_THRESHOLD_PARAM, "0.5");
		initParam(AUDIOANN_RETURN_TIME_PARAM, "5");
		initParam(AUDIOANN_MINIMUM_FEED_CALLS, "20");
		
		AlgorithmParameter audioAnnWrapperLibParam = getParameter(AUDIOANN_WRAPPER_LIBRARY_PARAM);
		System.loadLibrary(audioAnnWrapperLibParam.getValue());
		reinitialize();
	}
		
	/**
	 * Must run after the native library is loaded. Call it again after changing parameters so that
	 * the fields and the native detector match them.
	 */
	public void reinitialize() throws IllegalParameterException  {
		this.initializeParameters();
		this.detectorId = initialize(netMessLen, freqMin, freqMax, useEcc, wmRedundancy, sampleFreq, ringBufferLength, outLog);
	}
	
	/**
	 * Creates a parameter holding a string value and stores it in the parameter map, replacing any
	 * parameter of the same name.
	 */
	private void initParam(String paramName, String paramValue)
	{
		AlgorithmParameter param = new AlgorithmParameter(paramName);
		param.setValue(paramValue);
		setParameter(param);
	}

	/**
	 * Reads the library parameter from the existing parameter map, so parameters must be set
	 * before this is called.
	 */
	@Override
	public void init() throws WatermarkException{
		//Load detector library
		LibraryLoader libraryLoader = new LibraryLoader();
		AlgorithmParameter audioAnnWrapperLibParam = getParameter(AUDIOANN_WRAPPER_LIBRARY_PARAM);
		libraryLoader.loadImageMarkWrapperLibrary(audioAnnWrapperLibParam);
		reinitialize();
	}

    @Override
    public List<WatermarkMessage> detect(InputStream coverWatermarked, String key) throws WatermarkException {
        // The key plays no part in detection; the call only logs a warning to stderr and
        // delegates.
        System.err.println(new StringBuilder("WARNING: detect()-method with key called. Keys are not supported in ").append(this.getClass().getName()).append(". Ignoring key.").toString());
        return detect(coverWatermarked);
    }

    @Override
	public List<WatermarkMessage> detect(InputStream coverWatermarked) throws WatermarkException{
		// The native frame size counts samples. For example, a frame of 1024 samples needs a
		// 2048-byte buffer.
		int bufferSize = getFrameSize(detectorId)*2; //*2, because samples are 16 bit (which is 2 byte)
		byte[] readAudioFrame = new byte[bufferSize];
		int read = -1; 
		int totalRead = 0;
		int feedCalls = 0;
		boolean timeLimitReached = false;
		try {
			// Starting at -1 keeps the loop running for any threshold above -1. With a threshold
			// of -1 or lower the loop never runs, read stays -1, and an empty list is returned.
			double score = -1;
			while(score < scoreThreshold && !timeLimitReached){
				// read may return fewer bytes than the buffer holds, so only that count is passed
				// to the detector.
				read = coverWatermarked.read(readAudioFrame);
				if(read == -1){	//audio completely processed
					break;
				}
				score = feedDetector(detectorId, readAudioFrame, read);
				totalRead = totalRead + read;
				feedCalls++;
				// Uses the bytes read so far. At the default 44100 Hz and a limit of 5, the limit
				// is reached once 441000 bytes have been read.
				timeLimitReached = computeElapsedTime(totalRead) >= maxReturnTime;
				// feedCalls has already been incremented, so with the default of 20 the scores of
				// feeds 1 to 19 are penalised and feed 20 is the first taken at full value.
				if(feedCalls<minimumFeedCalls){
					score = score * BELOW_MINIMUM_FEED_CALLS_PENALTY;
				}
			}

			// End of stream before the threshold or time limit gives no result, even if data was
			// fed. A time-limit stop on a non-empty read still returns a message.
			if(read == -1) {
				return Collections.emptyList();
			}

			return Arrays.asList(getAccumulatedMessage(detectorId));
		} catch (IOException e) {
			throw new IOOperationException("Problem reading PCM input stream", e);
		}
	}
	
	/**
	 * Copies every parameter into its field. A NumberFormatException becomes an
	 * IllegalParameterException whose text quotes nine of the raw values.
	 */
	private void initializeParameters() throws IllegalParameterException {
		try{
			netMessLen = Integer.parseInt(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_NET_MESSAGE_LENGTH_PARAM).getValue());
			freqMin = Integer.parseInt(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_FREQ_MIN_PARAM).getValue());
			freqMax = Integer.parseInt(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_FREQ_MAX_PARAM).getValue());
			// Byte.parseByte rejects anything outside -128..127, and the result is widened to int.
			useEcc = Byte.parseByte(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_ECC_TYPE_PARAM).getValue());
			wmRedundancy = Integer.parseInt(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_WM_REDUNDANCY_PARAM).getValue());
			sampleFreq = Integer.parseInt(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_SAMPLE_FREQUENCY_PARAM).getValue());
			ringBufferLength = Integer.parseInt(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_RINGBUFFER_LENGTH_PARAM).getValue());
			outLog = getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_LOG_FILE_PARAM).getValue();
			scoreThreshold = Double.parseDouble(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_SCORE_THRESHOLD_PARAM).getValue());
			maxReturnTime = Integer.parseInt(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_RETURN_TIME_PARAM).getValue());
			minimumFeedCalls = Integer.parseInt(getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_MINIMUM_FEED_CALLS).getValue());
		}	catch (NumberFormatException nfe) {
		 throw new IllegalParameterException(String.format(
					   			"Error parsing one of the following parameters:\n"
							  + "\t(%s\t\"%s\")\n\t(%s\t\"%s\")\n\t(%s\t\"%s\")"
							  + "\n\t(%s\t\"%s\")\n\t(%s\t\"%s\")\n\t(%s\t\"%s\")"
							  + "\n\t(%s\t\"%s\")\n\t(%s\t\"%s\")\n\t(%s\t\"%s\")",
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_NET_MESSAGE_LENGTH_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_NET_MESSAGE_LENGTH_PARAM).getValue(),
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_FREQ_MIN_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_FREQ_MIN_PARAM).getValue(),
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_FREQ_MAX_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_FREQ_MAX_PARAM).getValue(),
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_ECC_TYPE_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_ECC_TYPE_PARAM).getValue(),
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_WM_REDUNDANCY_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_WM_REDUNDANCY_PARAM).getValue(),
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_SAMPLE_FREQUENCY_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_SAMPLE_FREQUENCY_PARAM).getValue(),
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_RINGBUFFER_LENGTH_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_RINGBUFFER_LENGTH_PARAM).getValue(),
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_SCORE_THRESHOLD_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_SCORE_THRESHOLD_PARAM).getValue(),
					   		  SITMarkAudioAnnotationDetector.AUDIOANN_RETURN_TIME_PARAM, getParameter(SITMarkAudioAnnotationDetector.AUDIOANN_RETURN_TIME_PARAM).getValue()
					    ),
					  nfe);
		}
	}
	
	/**
	 * Sizes the buffer with the native decoded length and lets the native side fill it. The first
	 * netMessLen chars form the message and the remaining chars form the CRC. For example, with
	 * the default 24 and a decoded length of 32, the CRC holds 8 chars. The score and the CRC are
	 * returned as string metadata.
	 */
	private WatermarkMessage getAccumulatedMessage(int detectorId) throws IOOperationException {
		int decodedMessageLength = getDecodedMessageLength(detectorId);
		char[] decodedMessageBuffer  = new char[decodedMessageLength]; 

		double score = getAccumulatedMessageFromDetector(detectorId, decodedMessageBuffer);

        String netMessage = String.copyValueOf(decodedMessageBuffer, 0, netMessLen);
		String crc = String.copyValueOf(decodedMessageBuffer, netMessLen, decodedMessageBuffer.length - netMessLen);
		HashMap<String, String> metadata = new HashMap<String,String>();
		metadata.put("score", Double.toString(score));
		metadata.put("CRC", crc);
		return new WatermarkMessage(netMessage, metadata, "binary");
	}
	
	/**
	 * Whole seconds of mono 16-bit audio: bytes / (2 bytes × sampleFreq), rounded down by integer
	 * division, so 88199 bytes at 44100 Hz give 0.
	 */
	private int computeElapsedTime(int totalRead) {
		 return totalRead / (2 * sampleFreq);
	}
	
	/**
	 * Returns the id of a new native detector built from the parsed parameters.
	 */
	private native int initialize(int netMessageLength, int freqMin, int freqMax, int useEcc, int wmRedundancy, int sampleFreq, int ringBufferLength, String logFilePath);
	
	private native int getFrameSize(int detectorId);

	/**
	 * Returns the detector's current score after it takes length bytes of the frame.
	 */
	private native double feedDetector(int detectorId, byte[] frame, int length);
	
	/**
	 * Fills messageBuffer with the accumulated message and returns its score.
	 */
	private native double getAccumulatedMessageFromDetector(int detectorId, char[] messageBuffer);

	private native int getDecodedMessageLength(int detectorId);
}
