// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.concurrent;

import java.util.function.Supplier;

/**
 * A value bound to the current thread (and the threads it starts) during runWith/callWith.
 * When nothing is bound, get() returns a shared process-wide default.
 */
public class NScopedValue<T> {
    private final InheritableThreadLocal<T> bound = new InheritableThreadLocal<>();
    private volatile T shared;

    public NScopedValue() {}

    public T get() {
        T v = bound.get();
        return v != null ? v : shared;
    }

    /** The bound value, else the shared default, created once by s. */
    public T computeIfAbsent(Supplier<T> s) {
        T v = get();
        if (v == null) {
            synchronized (this) {
                if (shared == null) {
                    shared = s.get();
                }
                v = shared;
            }
        }
        return v;
    }

    public void runWith(T value, Runnable r) {
        callWith(value, () -> {
            r.run();
            return null;
        });
    }

    public <R> R callWith(T value, NCallable<R> c) {
        T old = bound.get();
        bound.set(value);
        try {
            return c.call();
        } finally {
            if (old == null) {
                bound.remove();
            } else {
                bound.set(old);
            }
        }
    }
}
