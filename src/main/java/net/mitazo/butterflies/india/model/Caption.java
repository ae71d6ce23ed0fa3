/*
 * Holds a title and subtitle for display; getHeading and getTitle both return the title.
 */
package net.mitazo.butterflies.india.model;

public class Caption {
	private String subtitle;
	private String title;

	public Caption(String title, String commonName, String scientificName, String subtitle) {
		this.title = title;
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getHeading() {
		return title;
	}
}
