package com.bridalio.appinfrastructure.db;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.hibernate.ScrollableResults;

/**
 * Iterates over the first column of scrollable results; iterator() continues where the previous iteration stopped.
 * The results are closed once exhausted.
 */
public class Scroll<T> implements Iterator<T>, Iterable<T> {

    private final ScrollableResults results;
    private boolean advanced;
    private boolean hasNext;

    public Scroll(final ScrollableResults results) {
        this.results = results;
    }

    @Override
    public boolean hasNext() {
        if (!advanced) {
            hasNext = results.next();
            advanced = true;
            if (!hasNext) {
                results.close();
            }
        }
        return hasNext;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        advanced = false;
        return (T) results.get(0);
    }

    @Override
    public Iterator<T> iterator() {
        return this;
    }
}
