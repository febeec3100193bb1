package com.selvinor.xdata.engine.core.parser.opt;

/**
 * FID marks a leaf holding one pattern. AND and OR have two children.
 */
public enum TreeType {
    /**
     * logical and tree
     */
    AND,
    /**
     * logical or tree
     */
    OR,
    /**
     * filter node
     */
    FID
}
