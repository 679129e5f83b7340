// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/** A thin closeable wrapper over a java Stream. */
public class NStream<T> implements AutoCloseable {
    private final Stream<T> base;

    protected NStream(Stream<T> base) { this.base = base; }

    public static <T> NStream<T> of(Stream<T> stream) { return new NStream<>(stream); }

    public static <T> NStream<T> ofIterator(Iterator<T> it) {
        return new NStream<>(StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false));
    }

    @SafeVarargs
    public static <T> NStream<T> ofArray(T... items) { return new NStream<>(Stream.of(items)); }

    public <R> NStream<R> map(Function<? super T, ? extends R> f) { return new NStream<>(base.map(f)); }

    public NStream<T> filter(Predicate<? super T> p) { return new NStream<>(base.filter(p)); }

    public <R> NStream<R> flatMap(Function<? super T, ? extends Stream<? extends R>> f) { return new NStream<>(base.flatMap(f)); }

    public NStream<T> nonNull() { return filter(Objects::nonNull); }

    /** A mutable list. */
    public List<T> toList() { return base.collect(Collectors.toList()); }

    public <A> A[] toArray(IntFunction<A[]> g) { return base.toArray(g); }

    public NOptional<T> findAny() { return NOptional.of(base.findAny().orElse(null)); }

    public Stream<T> stream() { return base; }

    public void close() { base.close(); }
}
