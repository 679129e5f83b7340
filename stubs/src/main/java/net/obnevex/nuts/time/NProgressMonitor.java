// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.time;

/** Progress monitor; nothing here reports progress, so the current one is always the silent one. */
public class NProgressMonitor {
    private static final NProgressMonitor SILENT = new NProgressMonitor();

    public static NProgressMonitor of() { return SILENT; }

    /** Runs the tasks one after the other on the calling thread (some open modal dialogs). */
    public void runWithAll(Runnable... r) {
        for (Runnable t : r) {
            t.run();
        }
    }
}
