/*
 * Holds a suggestion with a key, value, label and hint. custom is true only for suggestions made
 * by the one-argument constructor.
 */
package net.mitazo.butterflies.india.model;

public class Suggestion {
	private String key;
	private String value;
	private boolean custom = false;
	private String hint;
	private String label;

	public Suggestion() {
	}

	/**
	 * Stores the text as the key only; value, label and hint stay null.
	 */
	public Suggestion(String value) {
		this.key = value;
		this.custom = true;
	}

	public Suggestion(String key, String value, String label, String hint, boolean active) {
		this.key = key;
		this.value = value;
		this.label = label;
		this.hint = hint;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Returns the same label as getLabel.
	 */
	public String getDisplayLabel() {
		return label;
	}

	public String getHint() {
		return hint;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public boolean isCustom() {
		return custom;
	}
}
