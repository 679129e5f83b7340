// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.time;

/** Length of time; toString() is human readable ("850ms", "12.304s", "2m 5.000s", "1h 0m 3.020s"). */
public class NDuration {
    private final long nanos;

    private NDuration(long nanos) { this.nanos = nanos; }

    public static NDuration ofNanos(long n) { return new NDuration(n); }

    public static NDuration ofSeconds(long s) { return new NDuration(s * 1_000_000_000L); }

    public long toMillis() { return nanos / 1_000_000; }

    @Override
    public String toString() {
        long ms = toMillis();
        if (ms < 1000) {
            return ms + "ms";
        }
        long s = ms / 1000, h = s / 3600, m = s / 60 % 60;
        return (h > 0 ? h + "h " : "") + (h > 0 || m > 0 ? m + "m " : "") + String.format("%d.%03ds", s % 60, ms % 1000);
    }
}
