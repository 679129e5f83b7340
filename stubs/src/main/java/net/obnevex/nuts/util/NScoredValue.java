// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

/** A loaded value with its score. */
public class NScoredValue<T> {
    private final T value;
    private final int score;

    public NScoredValue(T value, int score) {
        this.value = value;
        this.score = score;
    }

    public int score() { return score; }

    @SuppressWarnings("unchecked")
    public Class<? extends T> implType() { return value == null ? null : (Class<? extends T>) value.getClass(); }

    public T value() { return value; }
}
