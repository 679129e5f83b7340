// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.concurrent;

@FunctionalInterface
public interface NUnsafeCallable<T> {
    T call() throws Exception;
}
