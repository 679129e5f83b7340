// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.concurrent;

import java.util.function.Supplier;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NScorable;

/** A scored factory; invalid ones (score 0) are skipped by NScorable.query(). */
public interface NScoredCallable<T> extends NScorable {
    T call();

    static <T> NScoredCallable<T> of(int score, Supplier<T> s) {
        return new NScoredCallable<T>() {
            public T call() { return s.get(); }

            public int getScore() { return score; }
        };
    }

    static <T> NScoredCallable<T> ofInvalid(Supplier<NMsg> msg) {
        return of(0, () -> {
            throw new NIllegalArgumentException(msg.get());
        });
    }

    static <T> NScoredCallable<T> ofInvalid(NMsg msg) { return ofInvalid(() -> msg); }
}
