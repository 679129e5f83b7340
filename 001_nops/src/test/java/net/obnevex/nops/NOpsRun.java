package net.obnevex.nops;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.io.NPath;

/**
 * runs the program as its main class does, on a configuration folder, with its output captured
 */
public class NOpsRun {
    public final NOps nops;
    public String err = "";

    public NOpsRun(Path conf) {
        System.setProperty("nops.conf", NPath.of(conf.toString()).mkdirs().toString());
        nops = new NOps().setDefaultsEnv();
    }

    /**
     * @return what the program printed on its standard output; its error output is kept in err
     */
    public String run(String... args) {
        NApp.of().setArgs(args);
        PrintStream oldOut = System.out;
        PrintStream oldErr = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream errOut = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(errOut, true));
        try {
            nops.runInteractiveGroups();
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            err = errOut.toString();
        }
        return out.toString();
    }
}
