// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.spi;

/** A service that can tell how well it fits a criteria; NServiceLoader ranks services by it. */
public interface NComponent {
    int DEFAULT_SCORE = 10;

    /** Score for the criteria: higher is better, 0 or less means unsupported. */
    default int getScore(Object criteria) {
        return DEFAULT_SCORE;
    }
}
