/*
 * Describes one named algorithm parameter: its current and default value, type, label,
 * description, whether it is optional or required, a prefix and quoting flag, a file type, and a
 * sorted map of selectable options. The name constructors start it as OPTIONAL with an empty
 * option map. The copy constructor carries over every field and builds its own option map, so
 * options added to the copy do not reach the source.
 */
package de.fraunhofer.sit.watermarking.algorithmmanager;

import java.io.Serializable;
import java.util.TreeMap;

public class AlgorithmParameter implements Serializable {
	private static final long serialVersionUID = -1360559171945487817L;
	
	public static final String OPTIONAL = "optional";
	public static final String REQUIRED = "required";

	private String name;
	private String defaultValue;
	private String value;
	private String type;
	private String description;
	private String label;
	private String necessity;
	/**
	 * Defaults to an empty string rather than null, also for objects made by the no-argument
	 * constructor.
	 */
	private String prefix = "";
	private boolean inQuotes;
	private String filetype;

	private TreeMap<String, String> options;

	/**
	 * Leaves options and necessity null; addOption and the copy constructor read options, so it
	 * must be filled in before they are used on such an object.
	 */
	protected AlgorithmParameter() {
	}

	public AlgorithmParameter(String paramName) {
		name = paramName;
		options = new TreeMap<String, String>();
		necessity = OPTIONAL;
	}

	public AlgorithmParameter(String paramName, String value) {
		this(paramName);
		this.value = value;
	}

	public AlgorithmParameter(AlgorithmParameter algoParam) {
		this(algoParam.getName());

		setDefaultValue(algoParam.getDefaultValue());
		setValue(algoParam.getValue());
		setType(algoParam.getType());
		setDescription(algoParam.getDescription());
		setLabel(algoParam.getLabel());
		setNecessity(algoParam.getNecessity());
		setPrefix(algoParam.getPrefix());
		setInQuotes(algoParam.isInQuotes());
		setFiletype(algoParam.getFiletype());
		// The entries are copied into a new TreeMap; the option strings themselves are shared.
		this.options = new TreeMap<String, String>(algoParam.getOption());
	}

	public void addOption(String label, String value) {
		// The map is keyed by label and kept sorted by it; adding a label that already exists
		// replaces its value.
		options.put(label, value);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public TreeMap<String, String> getOption() {
		return options;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	public String getLabel(){
		return this.label;
	}
	
	public void setLabel(String label){
		this.label=label;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public boolean isInQuotes() {
		return inQuotes;
	}

	public void setInQuotes(boolean inQuotes) {
		this.inQuotes = inQuotes;
	}

	public String getFiletype() {
		return filetype;
	}

	public void setFiletype(String filetype) {
		this.filetype = filetype;
	}

	public String getNecessity() {
		return necessity;
	}

	public void setNecessity(String necessity) {
		this.necessity = necessity;
	}
}
