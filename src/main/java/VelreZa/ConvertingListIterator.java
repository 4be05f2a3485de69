/*
 * Adds the ListIterator operations on top of ConvertingIterator. Backward moves and index queries
 * forward to the delegate, and previous converts its element the same way next does. add and set
 * turn the incoming OUT_T into IN_T with toInner, passing null through unconverted.
 */
package VelreZa;

import java.util.ListIterator;

abstract class ConvertingListIterator<OUT_T, IN_T> extends ConvertingIterator<OUT_T, IN_T>
        implements ListIterator<OUT_T> {

    private ListIterator delegate = null;

    public ConvertingListIterator(ListIterator delegate, boolean readOnly) {
        // The delegate is also the superclass's source, so next, remove, previous and set all move
        // or act on one cursor.
        super(delegate, readOnly);
        this.delegate = delegate;
    }

    protected abstract IN_T toInner(OUT_T element);

    protected final IN_T toInnerNullable(OUT_T element) {
        return element == null ? null : toInner(element);
    }

    public void add(OUT_T o) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
        }

        delegate.add(toInnerNullable(o));
    }

    public boolean hasPrevious() {
        return delegate.hasPrevious();
    }

    public int nextIndex() {
        return delegate.nextIndex();
    }

    public OUT_T previous() {
        return convertNullable((IN_T) delegate.previous());
    }

    public int previousIndex() {
        return delegate.previousIndex();
    }

    /**
     * Like add, set is refused when readOnly is set, before the delegate is touched.
     */
    public void set(OUT_T o) {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
        }

        delegate.set(toInnerNullable(o));
    }
}
