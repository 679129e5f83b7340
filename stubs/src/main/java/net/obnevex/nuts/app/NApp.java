// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.app;

import java.nio.file.Paths;
import net.obnevex.nuts.io.NPath;

/** The running application: its configuration folder and the command line its main class received. */
public class NApp {
    private static final NApp INSTANCE = new NApp();
    private String[] args = new String[0];

    public static NApp of() {
        return INSTANCE;
    }

    /** System property "nops.conf", else environment variable NOPS_CONF, else $HOME/.config/nops. */
    public NPath confFolder() {
        String s = System.getProperty("nops.conf", System.getenv("NOPS_CONF"));
        return NPath.of(s == null || s.isBlank() ? Paths.get(System.getProperty("user.home"), ".config", "nops").toString() : s);
    }

    /** True when the command line holds arguments (an action to run), false for an interactive start. */
    public boolean isExecMode() {
        return args.length > 0;
    }

    public NApp setArgs(String[] args) {
        this.args = args == null ? new String[0] : args.clone();
        return this;
    }

    public String[] getArgs() {
        return args.clone();
    }
}
