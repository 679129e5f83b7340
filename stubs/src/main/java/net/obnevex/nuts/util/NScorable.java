// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

/** A candidate with a score; a score of 0 or less marks it invalid. */
public interface NScorable {
    int getScore();

    static NScorableQuery query() { return new NScorableQuery(); }
}
