/*
 * A name predicate that works in one of two modes: keep only included names, or drop excluded
 * names. A name also matches through any synonym that Synonyms.findAll returns for it. Giving both
 * lists is refused, and giving neither accepts every name.
 */
package net.obnevex.nops.module.gitreview.git;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.obnevex.nops.module.git.Synonyms;

public class SimpleNameFilter implements Predicate<String> {

    private final Set<String> included;
    private final Synonyms synonyms;
    private final Set<String> excluded;

    /**
     * Null sets and null synonyms become empty defaults; non-empty included and excluded sets
     * together throw IllegalArgumentException.
     */
    public SimpleNameFilter(Set<String> included, Set<String> excluded, Synonyms synonyms) {
        this.included = included == null ? new HashSet<>() : included;
        this.synonyms = synonyms == null ? new Synonyms() : synonyms;
        this.excluded = excluded == null ? new HashSet<>() : excluded;
        if (!this.included.isEmpty() && !this.excluded.isEmpty()) {
            throw new IllegalArgumentException("cannot combine both included and excluded");
        }
    }

    @Override
    public boolean test(String x) {
        // Include mode takes precedence: a name passes only if it or one of its synonyms is
        // listed.
        if (!included.isEmpty()) {
            if (included.contains(x)) {
                return true;
            }
            for (String s : synonyms.findAll(x)) {
                if (included.contains(s)) {
                    return true;
                }
            }
            return false;
        }
        // Exclude mode rejects a name if it or any synonym is listed.
        if (!excluded.isEmpty()) {
            if (excluded.contains(x)) {
                return false;
            }
            for (String s : synonyms.findAll(x)) {
                if (excluded.contains(s)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
}
