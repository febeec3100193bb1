/*
 * Immutable binary node for a logical filter tree: FID leaves hold a pattern number, while AND and
 * OR nodes join a left and a right subtree. toString renders the whole tree in parenthesised infix
 * form.
 */
package com.selvinor.xdata.engine.core.parser.opt;

/**
 * Logical and tree for storage the filter
 */

public class LogicalTree {
    private final LogicalTree leftNode;
    private final LogicalTree rightNode;
    private final TreeType nodeType;
    // used for FID nodes
    private final Integer pattern;

    /**
     * Only FID nodes read pattern, so composite nodes may carry any placeholder such as 0.
     */
    public LogicalTree(Integer pattern, LogicalTree left, LogicalTree right, TreeType nodeType) {
        this.pattern = pattern;
        this.leftNode = left;
        this.rightNode = right;
        this.nodeType = nodeType;
    }

    @Override
    public String toString() {
        // AND and OR call toString on both children, so each child must be non-null.
        switch (nodeType) {
            case FID:
                return pattern.toString();
            case AND:
                return "(" + leftNode.toString() + " and " + rightNode.toString() + ")";
            case OR:
                return "(" + leftNode.toString() + " or " + rightNode.toString() + ")";
            default:
                return "null";
        }
    }

    public LogicalTree getLeftNode() {
        return leftNode;
    }

    public LogicalTree getRightNode() {
        return rightNode;
    }

    public TreeType getNodeType() {
        return nodeType;
    }

    public Integer getPattern() {
        return pattern;
    }

}
