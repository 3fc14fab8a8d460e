/*
 * Holds one fixed value and an ordered list of child nodes; getChildren returns the node's own
 * list, so changes made through it alter the tree.
 */
package it.renvalor.mail;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {

	private final T value;
	private final List<TreeNode<T>> children = new ArrayList<>();

	public TreeNode(T value) {
		this.value = value;
	}

	public T getValue() {
		return value;
	}

	public List<TreeNode<T>> getChildren() {
		return children;
	}

	public void addChild(TreeNode<T> child) {
		children.add(child);
	}
}
