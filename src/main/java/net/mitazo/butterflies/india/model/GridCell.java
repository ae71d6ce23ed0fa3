package net.mitazo.butterflies.india.model;

/**
 * One menu item of a grid, with the background drawable and the description string it shows.
 */
public class GridCell {
	private int descriptionRes;
	private int backgroundRes;
	private MenuItem2 item;

	public GridCell(int backgroundRes, int descriptionRes, MenuItem2 item) {
		this.backgroundRes = backgroundRes;
		this.descriptionRes = descriptionRes;
		this.item = item;
	}

	public int getBackgroundRes() {
		return backgroundRes;
	}

	public int getDescriptionRes() {
		return descriptionRes;
	}

	public MenuItem2 getItem() {
		return item;
	}
}
