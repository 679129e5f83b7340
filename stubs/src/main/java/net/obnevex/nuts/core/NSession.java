// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.core;

/** Session settings (the dry-run flag); the current one is bound to the thread by runWith, else a process-wide default. */
public class NSession {
    private static final NSession DEFAULT = new NSession();
    private static final ThreadLocal<NSession> CURRENT = new ThreadLocal<>();
    private boolean dry;

    public static NSession of() {
        NSession s = CURRENT.get();
        return s == null ? DEFAULT : s;
    }

    public NSession copy() {
        NSession s = new NSession();
        s.dry = dry;
        return s;
    }

    public NSession dry(boolean b) {
        dry = b;
        return this;
    }

    public boolean isDry() { return dry; }

    public void runWith(Runnable r) {
        NSession old = CURRENT.get();
        CURRENT.set(this);
        try {
            r.run();
        } finally {
            CURRENT.set(old);
        }
    }
}
