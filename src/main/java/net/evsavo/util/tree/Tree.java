/*
 * Holds a tree of TreeNode values grown from one root value; finds nodes by equals in a
 * depth-first search and counts the nodes below the root.
 */
package net.evsavo.util.tree;

public class Tree<T> {

    private final TreeNode<T> root;

    public Tree(T value) {
        root = new TreeNode<T>(value);
    }

    public TreeNode<T> find(T value) {
        return findNode(value, root);
    }

    private TreeNode<T> findNode(T value, TreeNode<T> node) {
        if (node != null) {
            // The first match in pre-order, with children in insertion order, is returned; null
            // comes back when nothing matches.
            if(node.getValue().equals(value)) {
                return node;
            }

            for(TreeNode<T> child : node.getChildren()) {
                TreeNode<T> result = findNode(value, child);
                if(result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    public int size() {
        // Excludes the root: a root with two leaf children counts 3, giving 2.
        return countNodes(root) - 1;
    }

    private int countNodes(TreeNode<T> node) {
        int numNodes = 1;
        for(TreeNode<T> child : node.getChildren()) {
            numNodes += countNodes(child);
        }
        return numNodes;
    }

    public TreeNode<T> getRoot() {
        return root;
    }

}
