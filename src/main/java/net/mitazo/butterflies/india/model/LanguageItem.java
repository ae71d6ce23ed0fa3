/*
 * One row of a language's name list: a record's id, its name and its name in that language, fixed
 * in the constructor.
 */
package net.mitazo.butterflies.india.model;

/**
 * A record's regional name in one language.
 */
public class LanguageItem {
	private String recordId;
	private String recordName;
	private String regionalName;

	public LanguageItem(String recordId, String recordName, String regionalName) {
		this.recordId = recordId;
		this.recordName = recordName;
		this.regionalName = regionalName;
	}

	/** The record id, which names the record's thumbnail. */
	public String getImageName() {
		return recordId;
	}

	/**
	 * Returns the record name passed as the second constructor argument.
	 */
	public String getSpeciesName() {
		return recordName;
	}

	public String getRegionalName() {
		return regionalName;
	}
}
