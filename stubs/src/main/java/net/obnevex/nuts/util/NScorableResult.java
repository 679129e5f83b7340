// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.util;

import java.util.List;
import net.obnevex.nuts.text.NMsg;

public class NScorableResult<T extends NScorable> {
    private final List<T> all;
    private final NMsg name;

    NScorableResult(List<T> all, NMsg name) {
        this.all = all;
        this.name = name;
    }

    /** The valid candidate with the highest score (first one on ties), else an empty optional named after the query. */
    public NOptional<T> best() {
        T best = null;
        for (T t : all) {
            if (t != null && t.getScore() > 0 && (best == null || t.getScore() > best.getScore())) {
                best = t;
            }
        }
        return best != null ? NOptional.of(best) : name != null ? NOptional.ofNamedEmpty(name) : NOptional.ofNamedEmpty("best candidate");
    }
}
