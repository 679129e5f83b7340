// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.concurrent;

import java.util.function.Supplier;
import net.obnevex.nuts.time.NDuration;

/** A lazily computed value, computed again once its expiry has elapsed (never, by default). */
public class NCachedValue<T> implements Supplier<T> {
    private final Supplier<T> supplier;
    private long expiryMillis = -1;
    private long computedAt;
    private boolean computed;
    private T value;

    private NCachedValue(Supplier<T> supplier) { this.supplier = supplier; }

    public static <T> NCachedValue<T> of(Supplier<T> supplier) { return new NCachedValue<>(supplier); }

    public NCachedValue<T> expiry(NDuration d) {
        expiryMillis = d == null ? -1 : d.toMillis();
        return this;
    }

    @Override
    public synchronized T get() {
        long now = System.currentTimeMillis();
        if (!computed || expiryMillis >= 0 && now - computedAt >= expiryMillis) {
            value = supplier.get();
            computedAt = now;
            computed = true;
        }
        return value;
    }
}
