package net.mitazo.butterflies.india.model;

/**
 * Places one menu item at a row and column of a grid.
 */
public class GridCell {
	private int column;
	private int row;
	private MenuItem2 item;

	public GridCell(int row, int column, MenuItem2 item) {
		this.row = row;
		this.column = column;
		this.item = item;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public MenuItem2 getItem() {
		return item;
	}
}
