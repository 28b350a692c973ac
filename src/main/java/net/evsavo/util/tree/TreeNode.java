/*
 * Stores one value and an ordered list of child nodes; getChildren returns that live list, so
 * changes to it alter the tree.
 */
package net.evsavo.util.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode<T> {

    private T value;       // the object stored in the tree
    private List<TreeNode<T>> children;

    public TreeNode(T value) {
        this.value = value;
        children = new ArrayList<TreeNode<T>>();
    }

    public void addChild(TreeNode<T> node) {
        children.add(node);
    }

    public T getValue() {
        return value;
    }

    public List<TreeNode<T>> getChildren() {
        return children;
    }

}
