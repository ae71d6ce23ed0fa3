/*
 * Forms a node of a menu tree: one MenuItem2 and a mutable child list that starts empty and is
 * returned directly for callers to fill.
 */
package net.mitazo.butterflies.india.model;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	MenuItem2 item;
	List<TreeNode> children;

	public TreeNode(MenuItem2 item) {
		this.children = new ArrayList<TreeNode>();
		this.item = item;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public MenuItem2 getItem() {
		return item;
	}
}
