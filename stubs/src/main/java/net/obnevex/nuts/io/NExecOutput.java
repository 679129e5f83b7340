// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;

/** Where NExecCmd sends the command's stdout: grabbed in memory, or written to a file. */
public class NExecOutput {
    private final NPath path;

    private NExecOutput(NPath path) {
        this.path = path;
    }

    public static NExecOutput ofGrabMem() {
        return new NExecOutput(null);
    }

    public static NExecOutput ofPath(NPath path) {
        return new NExecOutput(path);
    }

    /** The target file, null when grabbed in memory. */
    public NPath path() {
        return path;
    }
}
