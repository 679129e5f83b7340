// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.time;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Weighted task list run sequentially by run(); each task gets the current progress monitor. */
public class NProgressRunner {
    private final List<Consumer<NProgressMonitor>> tasks = new ArrayList<>();

    public static NProgressRunner of() { return new NProgressRunner(); }

    public NProgressRunner add(Runnable r) { return add(r, 1); }

    public NProgressRunner add(Runnable r, double weight) { return add(m -> r.run(), weight); }

    public NProgressRunner add(Consumer<NProgressMonitor> r, double weight) {
        tasks.add(r);
        return this;
    }

    public void run() {
        for (Consumer<NProgressMonitor> t : tasks) {
            t.accept(NProgressMonitor.of());
        }
    }
}
