/*
 * Carries one record's details as strings, fixed at construction and only read back through the
 * getters.
 */
package net.mitazo.butterflies.india.model;

/**
 * The record the widget shows, with its regional name in the widget's language.
 */
public class RecordInfo {
	private String id;
	private String name;
	private String categoryName;
	private String scientificName;
	private String alternateName;
	private String hostPlant;
	private String sexes;
	private String wingSpan;
	private String flightPeriod;
	private String regionalName;

	/**
	 * All ten parameters are Strings taken by position. Swapping two arguments still compiles and
	 * stores the values under the wrong getters.
	 */
	public RecordInfo(String id, String name, String categoryName, String scientificName, String alternateName,
			String hostPlant, String sexes, String wingSpan, String flightPeriod, String regionalName) {
		this.id = id;
		this.name = name;
		this.categoryName = categoryName;
		this.scientificName = scientificName;
		this.alternateName = alternateName;
		this.hostPlant = hostPlant;
		this.sexes = sexes;
		this.wingSpan = wingSpan;
		this.flightPeriod = flightPeriod;
		this.regionalName = regionalName;
	}

	public String getId() {
		return id;
	}

	/** The record id: thumbnails are thumbnails/&lt;recordId&gt;.jpg. */
	public String getImage() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getScientificName() {
		return scientificName;
	}

	public String getAlternateName() {
		return alternateName;
	}

	public String getHostPlant() {
		return hostPlant;
	}

	public String getSexes() {
		return sexes;
	}

	public String getWingSpan() {
		return wingSpan;
	}

	public String getFlightPeriod() {
		return flightPeriod;
	}

	public String getRegionalName() {
		return regionalName;
	}
}
