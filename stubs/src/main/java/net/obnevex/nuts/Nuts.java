// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts;

public final class Nuts {
    private Nuts() {
    }

    public static String version() {
        return "0.8.5";
    }
}
