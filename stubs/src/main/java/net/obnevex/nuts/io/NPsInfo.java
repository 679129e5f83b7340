// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

/** One process listed by NPs. */
public class NPsInfo {
    private final String pid;
    private final String name;
    private final String cmdLine;

    public NPsInfo(String pid, String name, String cmdLine) {
        this.pid = pid;
        this.name = name;
        this.cmdLine = cmdLine;
    }

    public String pid() {
        return pid;
    }

    /** Executable name (no folder). */
    public String name() {
        return name;
    }

    /** Full command line. */
    public String cmdLine() {
        return cmdLine;
    }

    @Override
    public String toString() {
        return pid + " " + cmdLine;
    }
}
