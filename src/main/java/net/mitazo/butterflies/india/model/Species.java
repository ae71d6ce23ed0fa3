package net.mitazo.butterflies.india.model;

public class Species {
	private String code;
	private String scientificName;
	private String commonName;
	private String description;
	private String imageName;
	private int rank;

	/**
	 * Arguments go to differently named fields: genusCode to imageName, comments to
	 * scientificName, imageCount to rank and iucnCode to description.
	 */
	public Species(String speciesCode, String iucnCode, String name, String comments, int imageCount, String genusCode) {
		this.code = speciesCode;
		this.imageName = genusCode;
		this.commonName = name;
		this.scientificName = comments;
		this.rank = imageCount;
		this.description = iucnCode;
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

	/**
	 * Built from the code, so a code of "ab12" gives "ab12.png".
	 */
	public String getImageFileName() {
		return String.format("%s.png", getCode());
	}
}
