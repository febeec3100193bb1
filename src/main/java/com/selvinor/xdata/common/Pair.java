/*
 * Holds a left and a right value fixed at construction through the static of factory; neither is
 * checked, so either may be null.
 */
package com.selvinor.xdata.common;

import java.io.Serializable;

/**
 * Immutable pair of two values.
 */
public class Pair<L, R> implements Serializable {
    private final L left;
    private final R right;

    private Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
