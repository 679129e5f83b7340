// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.concurrent;

import java.util.concurrent.Callable;
import net.obnevex.nuts.util.NExceptions;

@FunctionalInterface
public interface NCallable<T> {
    T call();

    /** Wraps c; checked exceptions are rethrown unchecked. */
    static <T> NCallable<T> of(Callable<T> c) {
        return () -> {
            try {
                return c.call();
            } catch (Exception e) {
                throw NExceptions.ofUncheckedException(e);
            }
        };
    }
}
