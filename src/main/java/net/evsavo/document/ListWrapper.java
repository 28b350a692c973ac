/*
 * Adds deque-style helpers to an untyped ArrayList, treating index 0 as the head and size()-1 as
 * the tail.
 */
package net.evsavo.document;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList with head and tail access routines.
 */
public class ListWrapper extends ArrayList {
    public ListWrapper() {
    }

    public ListWrapper(Collection elements) {
        super(elements);
    }

    /**
     * Like the other peek and pop helpers, this throws IndexOutOfBoundsException when the list is
     * empty.
     */
    public Object peekHead() {
        return super.get(0);
    }

    public Object peekTail() {
        return super.get(size() - 1);
    }

    public Object popHead() {
        return super.remove(0);
    }

    public Object popTail() {
        return super.remove(size() - 1);
    }

    /**
     * Inserting at index 0 shifts every existing element one place to the right.
     */
    public void pushHead(Object element) {
        super.add(0, element);
    }

    public void appendTail(Object element) {
        super.add(element);
    }

    @Override
    public boolean addAll(Collection elements) {
        return super.addAll(elements);
    }

    @Override
    public boolean addAll(int index, Collection elements) {
        return super.addAll(index, elements);
    }

}
