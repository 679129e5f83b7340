// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.time;

/** Stopwatch started when created; toString() is the elapsed time (up to stop(), or up to now while running). */
public class NChronometer {
    private long startNanos;
    private long stopNanos = -1;

    public static NChronometer of() { return new NChronometer().start(); }

    /** Restarts from zero. */
    public NChronometer start() {
        startNanos = System.nanoTime();
        stopNanos = -1;
        return this;
    }

    /** Stops the count (a second stop keeps the first end). */
    public NChronometer stop() {
        if (stopNanos < 0) {
            stopNanos = System.nanoTime();
        }
        return this;
    }

    public NDuration duration() { return NDuration.ofNanos((stopNanos < 0 ? System.nanoTime() : stopNanos) - startNanos); }

    @Override
    public String toString() { return duration().toString(); }
}
