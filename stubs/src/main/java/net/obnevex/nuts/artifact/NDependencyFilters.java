// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;

public class NDependencyFilters {
    public static NDependencyFilters of() {
        return new NDependencyFilters();
    }

    /** Keeps what is needed to run: compile or runtime scope, not optional. */
    public NDependencyFilter byRunnable() {
        return d -> !d.isOptional() && (d.getScope().equals("compile") || d.getScope().equals("runtime"));
    }
}
