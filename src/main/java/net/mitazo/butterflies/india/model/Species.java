/*
 * Holds a species entry with a code, names, description, rank and image name.
 */
package net.mitazo.butterflies.india.model;

public class Species {
	private String code;
	private String scientificName;
	private String commonName;
	private String description;
	private String imageName;
	private int rank;

	/**
	 * The parameter order differs from the field order: description comes before the names, and
	 * imageName comes last.
	 */
	public Species(String code, String description, String commonName, String scientificName, int rank, String imageName) {
		this.code = code;
		this.imageName = imageName;
		this.commonName = commonName;
		this.scientificName = scientificName;
		this.rank = rank;
		this.description = description;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public String getImageName() {
		return imageName;
	}

	public String getScientificName() {
		return scientificName;
	}

	public int getRank() {
		return rank;
	}

	public String getImageFileName() {
		// Built from the code, not from imageName, so code "BT01" gives "BT01.png". A null code
		// gives "null.png".
		return String.format("%s.png", getCode());
	}
}
