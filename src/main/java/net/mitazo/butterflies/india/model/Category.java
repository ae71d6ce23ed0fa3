/*
 * Immutable holder of a category's id, title and record count, all set by the constructor.
 */
package net.mitazo.butterflies.india.model;

/**
 * A category (gallery) of records with its record count.
 */
public class Category {
	private String id;
	private String title;
	private int count;

	public Category(String id, String title, int count) {
		this.id = id;
		this.title = title;
		this.count = count;
	}

	public String getId() {
		return id;
	}

	/**
	 * getKey and getName return the same values as getId and getTitle.
	 */
	public String getKey() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return title;
	}

	public int getCount() {
		return count;
	}
}
