/*
 * Wraps a raw iterator and converts each element returned by next through convertElement, passing
 * null through unchanged. hasNext and remove forward to the source, and remove is refused when
 * readOnly is set.
 */
package VelreZa;

import java.util.Iterator;

abstract class ConvertingIterator<OUT_T, IN_T> implements Iterator<OUT_T> {

    private Iterator source = null;

    protected boolean readOnly = false;

    public ConvertingIterator(Iterator source, boolean readOnly) {
        this.source = source;
        this.readOnly = readOnly;
    }

    protected abstract OUT_T convertElement(IN_T element);

    protected final OUT_T convertNullable(IN_T element) {
        return element == null ? null : convertElement(element);
    }

    public boolean hasNext() {
        return source.hasNext();
    }

    public OUT_T next() {
        return convertNullable((IN_T) source.next());
    }

    public void remove() {
        if (readOnly) {
            throw new UnsupportedOperationException("Operation prohibited: collection is read-only.");
        }

        source.remove();
    }
}
