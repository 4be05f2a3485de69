/*
 * Adds index-based List operations to the converting collection, using the same wrapElement and
 * unwrapElement pair on a wrapped List. Reads wrap or unwrap on each call, and writes check
 * readOnly first. listIterator and subList return converting views backed by the wrapped list's
 * own iterator or sublist, so they share its contents and its read-only flag.
 */
package VelreZa;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public abstract class ConvertingList<OUT_T, IN_T> extends ConvertingCollection<OUT_T, IN_T> implements List<OUT_T> {

    /**
     * This is the same object the superclass holds, kept typed as List for index access.
     */
    private List wrappedList = null;

    public ConvertingList(List wrappedList, boolean readOnly) {
        super(wrappedList, readOnly);
        this.wrappedList = wrappedList;
    }

    public void add(final int index, final OUT_T element) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }

        wrappedList.add(index, unwrapNullable(element));
    }

    public boolean addAll(int index, Collection<? extends OUT_T> c) {
        throw new RuntimeException("AddAll is not yet implemented.");
    }

    public OUT_T get(int index) {
        return wrapNullable((IN_T) wrappedList.get(index));
    }

    public int indexOf(Object o) {
        // Lookup compares unwrapped values, like contains, and gives -1 when nothing matches.
        return wrappedList.indexOf(unwrapNullable((OUT_T) o));
    }

    public int lastIndexOf(Object o) {
        return wrappedList.lastIndexOf(unwrapNullable((OUT_T) o));
    }

    public ListIterator<OUT_T> listIterator(int index) {
        return new ConvertingListIterator<OUT_T, IN_T>(wrappedList.listIterator(index), readOnly) {
            @Override
            protected OUT_T convertElement(IN_T element) {
                return wrapElement(element);
            }

            @Override
            protected IN_T toInner(OUT_T element) {
                return unwrapElement(element);
            }
        };
    }

    public ListIterator<OUT_T> listIterator() {
        return listIterator(0);
    }

    public OUT_T remove(int index) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }

        // The removed element is wrapped before it is returned; a stored null comes back as null.
        return wrapNullable((IN_T) wrappedList.remove(index));
    }

    public OUT_T set(int index, OUT_T element) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }

        return wrapNullable((IN_T) wrappedList.set(index, unwrapNullable(element)));
    }

    public List<OUT_T> subList(int fromIndex, int toIndex) {
        // The sublist view converts through the enclosing list's methods, so both convert the same
        // way, and writes through it reach the wrapped list's sublist.
        return new ConvertingList<OUT_T, IN_T>(wrappedList.subList(fromIndex, toIndex), readOnly) {
            @Override
            protected OUT_T wrapElement(IN_T e) {
                return ConvertingList.this.wrapElement(e);
            }

            @Override
            protected IN_T unwrapElement(OUT_T e) {
                return ConvertingList.this.unwrapElement(e);
            }
        };
    }
}
