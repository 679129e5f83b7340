// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Supplier;
import net.obnevex.nuts.elem.NElement;

/** Builds lazy/concatenated iterators. */
public class NIteratorBuilder<T> {
    private final Supplier<Iterator<T>> first;
    private Supplier<Iterator<T>> next;

    private NIteratorBuilder(Supplier<Iterator<T>> first) { this.first = first; }

    public static <T> NIteratorBuilder<T> of(Iterator<T> it) { return new NIteratorBuilder<>(() -> it); }

    /** The supplier is called at the first hasNext()/next(); description is informative only. */
    public static <T> NIteratorBuilder<T> ofSupplier(Supplier<Iterator<T>> s, Supplier<NElement> description) {
        return new NIteratorBuilder<>(s);
    }

    public NIteratorBuilder<T> concat(Iterator<T> other) {
        Supplier<Iterator<T>> a = next;
        next = a == null ? () -> other : () -> new Lazy<>(a, () -> other);
        return this;
    }

    public NIterator<T> build() { return new Lazy<>(first, next); }

    private static class Lazy<T> implements NIterator<T> {
        private Supplier<Iterator<T>> a;
        private Supplier<Iterator<T>> b;
        private Iterator<T> cur;

        Lazy(Supplier<Iterator<T>> a, Supplier<Iterator<T>> b) {
            this.a = a;
            this.b = b;
        }

        @Override
        public boolean hasNext() {
            while (true) {
                if (cur == null) {
                    if (a == null) {
                        return false;
                    }
                    cur = a.get();
                    a = b;
                    b = null;
                }
                if (cur != null && cur.hasNext()) {
                    return true;
                }
                cur = null;
            }
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return cur.next();
        }
    }
}
