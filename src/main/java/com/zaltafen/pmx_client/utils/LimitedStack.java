package com.zaltafen.pmx_client.utils;

import java.util.Stack;

/**
 * Custom implementation of stack with specific limit:
 * when you push a new item and the limit is reached, it will
 * remove the first item in the stack.
 */
public class LimitedStack<E> extends Stack<E> {

    private int mLimit;

    public LimitedStack(int limit) {
        super();
        this.mLimit = limit;
    }

    /**
     * Check if Stack has reached the limit. If yes,
     * it will remove the first item in the stack.
     */
    private void removeFirstItemIfNeeded() {
        // Evicts at most one item before each insertion, so a stack that is already over the
        // limit, for example after addAll, never shrinks. A limit of 0 never evicts.
        if (size() == mLimit) {
            // Index 0 is the bottom of the stack, so the oldest entry is the one dropped.
            remove(0);
        }
    }

    public E push(E item) {
        removeFirstItemIfNeeded();
        return super.push(item);
    }

    /**
     * The eviction runs before the insert, so the location index is counted after the removal.
     */
    public void add(int location, E object) {
        removeFirstItemIfNeeded();
        super.add(location, object);
    }

    public synchronized boolean add(E object) {
        removeFirstItemIfNeeded();
        return super.add(object);
    }
}
