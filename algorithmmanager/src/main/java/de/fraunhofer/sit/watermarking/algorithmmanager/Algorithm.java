/*
 * Bundles a named watermarking algorithm with its embedder, its detector, the media types it
 * handles and an optional regular expression that messages must match. Callers set the embedder
 * and detector before calling setOption, which pushes one parameter to both. The typed getters
 * return the stored component only when it is an instance of the requested class, and null
 * otherwise. checkMessage tests a message's text against the regex.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager;

import de.fraunhofer.sit.watermarking.algorithmmanager.detector.WatermarkDetector;
import de.fraunhofer.sit.watermarking.algorithmmanager.embedder.WatermarkEmbedder;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.IllegalParameterException;
import de.fraunhofer.sit.watermarking.algorithmmanager.exception.WatermarkException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Algorithm implements Cloneable {
	private final String name;
	private String description;
	private WatermarkDetector detector;
	private WatermarkEmbedder embedder;
	private List<String> mediatypes;
	private String regex;
	
	public static final int TYPE_EMBEDDER = 0;
	public static final int TYPE_DETECTOR = 1;
	
	public Algorithm(String algorithmName) {
		name = algorithmName;
		mediatypes = new ArrayList<String>();
	}
	
	/**
	 * Both embedder and detector must already be set, because the parameter is forwarded to each
	 * without a null check.
	 */
	public void setOption(AlgorithmParameter algorithmParameter){
		embedder.setParameter(algorithmParameter);
		detector.setParameter(algorithmParameter);
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setDetector(WatermarkDetector detector) {
		this.detector = detector;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends WatermarkDetector> T getDetector(Class<T> detector) {
		// Example: a stored detector that is a subclass of the requested type passes
		// isAssignableFrom and is returned; an unrelated requested type, a null argument or no
		// stored detector yields null.
		if(detector != null && this.detector != null && detector.isAssignableFrom(this.detector.getClass()))
			return (T)this.detector;
		else
			return null;
	}
	
	public void setEmbedder(WatermarkEmbedder embedder) {
		this.embedder = embedder;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends WatermarkEmbedder> T getEmbedder(Class<T> embedder) {
		if(embedder != null && this.embedder != null && embedder.isAssignableFrom(this.embedder.getClass()))
			return (T)this.embedder;
		else
			return null;
	}
	
	public String getName() {
		return name;
	}
	
	public void addMediatype(String mediaType) {
		mediatypes.add(mediaType);
	}
	
	/**
	 * Returns the live list, so changes made by the caller show up in this algorithm.
	 */
	public List<String> getMediatypes() {
		return mediatypes;
	}
	
	public void setMediatypes(List<String> mediatypes) {
		this.mediatypes = mediatypes;
	}
	
	public String getRegex() {
		return regex;
	}
	
	public void setRegex(String regex) {
		this.regex = regex;
	}
	
	public boolean checkMessage(WatermarkMessage watermarkMessage) throws WatermarkException{
		// A null or empty regex accepts every message; Pattern.matches needs the whole text to
		// match, not just a part of it.
		if(regex!=null&&!regex.isEmpty()){
			String wmString = watermarkMessage.toText();
			
			if(wmString!=null){
				try{
					return Pattern.matches(regex, wmString);
				}
				catch(PatternSyntaxException pse){
					throw new IllegalParameterException("Wrong RegEx was set.");
				}
			}
			else{
				//TODO: what if message not null but no text?
				return true;
			}
		}
		else
			return true;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
