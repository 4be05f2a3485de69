/*
 * Presents a raw collection as a typed Collection<OUT_T>. Subclasses supply wrapElement for
 * elements going out and unwrapElement for elements coming in, and null passes through unconverted
 * either way. Size, emptiness and membership read the wrapped collection directly, and iteration
 * goes through ConvertingIterator; nothing is copied, so changes to the wrapped collection show
 * through. When readOnly is set, add, clear, remove, removeAll and retainAll throw
 * UnsupportedOperationException before touching the wrapped collection.
 */
package VelreZa;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;

abstract class ConvertingCollection<OUT_T, IN_T> implements Collection<OUT_T> {

    /**
     * The unchecked casts in this class rely on this holding only IN_T elements or null.
     */
    private Collection wrapped = null;

    protected boolean readOnly = false;

    public ConvertingCollection(Collection wrapped, boolean readOnly) {
        this.wrapped = wrapped;
        this.readOnly = readOnly;
    }

    protected abstract OUT_T wrapElement(IN_T e);

    protected abstract IN_T unwrapElement(OUT_T e);

    /**
     * Null is filtered here, so wrapElement and unwrapElement implementations never receive null.
     */
    protected final OUT_T wrapNullable(IN_T e) {
        return e == null ? null : wrapElement(e);
    }

    protected final IN_T unwrapNullable(OUT_T e) {
        return e == null ? null : unwrapElement(e);
    }

    public boolean add(OUT_T o) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }

        return wrapped.add(unwrapNullable(o));
    }

    public boolean addAll(Collection<? extends OUT_T> c) {
        throw new RuntimeException("AddAll is not yet implemented.");
    }

    public void clear() {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }

        wrapped.clear();
    }

    public boolean contains(Object o) {
        // Membership is tested on the unwrapped form, so it depends on unwrapElement producing an
        // object equal to the stored one.
        return wrapped.contains(unwrapNullable((OUT_T) o));
    }

    public boolean containsAll(Collection c) {
        for (Object o : c) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    public boolean isEmpty() {
        return wrapped.isEmpty();
    }

    public Iterator<OUT_T> iterator() {
        return new ConvertingIterator<OUT_T, IN_T>(wrapped.iterator(), readOnly) {
            @Override
            public OUT_T convertElement(IN_T element) {
                return wrapElement(element);
            }
        };
    }

    public boolean remove(Object o) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }

        return wrapped.remove(unwrapNullable((OUT_T) o));
    }

    public boolean removeAll(Collection c) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }

        boolean changedCollection = false;
        // Each element of c goes through remove(Object) once, so a value stored twice loses one
        // copy for each time it appears in c.
        for (Object o : c) {
            if (remove(o)) {
                changedCollection = true;
            }
        }
        return changedCollection;
    }

    public boolean retainAll(Collection c) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: list is read-only.");
        }

        boolean changedCollection = false;
        // remove through the iterator so the walk is not invalidated
        for (Iterator<OUT_T> iter = iterator(); iter.hasNext();) {
            // c is queried with wrapped OUT_T values, so c must hold elements of the outer type to
            // match.
            if (!c.contains(iter.next())) {
                iter.remove();
                changedCollection = true;
            }
        }

        return changedCollection;
    }

    public int size() {
        return wrapped.size();
    }

    public Object[] toArray() {
        return toArray(new Object[size()]);
    }

    public <T> T[] toArray(T[] a) {
        // A too-short array is replaced by a new one of the same component type; otherwise the
        // array is filled in place. For a length-5 array and 3 elements, a[3] is set to null and
        // a[4] is left alone.
        if (a.length < size()) {
            a = (T[]) Array.newInstance(a.getClass().getComponentType(), size());
        }
        int i = 0;

        for (Iterator iter = iterator(); iter.hasNext();) {
            a[i++] = (T) iter.next();
        }

        if (a.length > size()) {
            a[size()] = null;
        }

        return a;
    }
}
