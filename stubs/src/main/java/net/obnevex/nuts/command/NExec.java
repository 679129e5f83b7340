// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
// Remote execution (connectionString) is a plain stand-in: the original rnsh-http(s) transport
// needs an rnsh server, which cannot be had, so the command is run through the system `ssh`
// client at user@host of the connection string (ssh joins the tokens for the remote shell), with the
// extra ssh/scp options of the system property nuts.ssh.options or NUTS_SSH_OPTIONS (e.g. "-o Port=2222 -i key").
package net.obnevex.nuts.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.net.NConnectionString;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NOptional;

/**
 * Fluent, mutable process builder: tokens go verbatim to ProcessBuilder (no shell).
 * Output that is not grabbed is copied to System.out/System.err.
 */
public class NExec {
    private static final int NO_GRAB = 0, GRAB_OUT = 1, GRAB_ALL = 2;
    private final List<String> command = new ArrayList<>();
    private NPath directory;
    private String connectionString;
    private NDuration sleep;
    private boolean sudo;
    private boolean failFast;
    private int grab = NO_GRAB;
    private boolean ran;
    private String out = "";
    private int exitCode;
    private RuntimeException error;

    public static NExec of(String... command) {
        return new NExec().command(command);
    }

    public static NExec ofSystem(String... command) {
        return of(command);
    }

    /** Every command is a native system command here. */
    public NExec system() {
        return this;
    }

    public NExec sudo() {
        sudo = true;
        return this;
    }

    /** Appends the tokens; nulls are skipped. */
    public NExec command(String... args) {
        for (String a : args) {
            if (a != null) {
                command.add(a);
            }
        }
        return this;
    }

    public NExec directory(NPath dir) {
        directory = dir;
        return this;
    }

    public NExec connectionString(String cs) {
        connectionString = cs;
        return this;
    }

    public NExec failFast() {
        return failFast(true);
    }

    public NExec failFast(boolean b) {
        failFast = b;
        return this;
    }

    public NExec grabOut() {
        grab = GRAB_OUT;
        return this;
    }

    /** Grabs stdout and stderr merged. */
    public NExec grabAll() {
        grab = GRAB_ALL;
        return this;
    }

    /** Waits that long before running. */
    public NExec sleepDuration(NDuration d) {
        sleep = d;
        return this;
    }

    /** Runs and waits for the end; with failFast a launch failure or a non-zero exit throws. */
    public NExec run() {
        ran = true;
        List<String> line = new ArrayList<>();
        if (connectionString != null) {
            NConnectionString c = NConnectionString.of(connectionString);
            line.addAll(List.of("ssh", "-n")); // -n: ssh would take (and set non-blocking) the caller's stdin
            line.addAll(List.of(sshOptions()));
            line.add(c.userName() == null ? c.host() : c.userName() + "@" + c.host());
        }
        if (sudo) {
            line.add("sudo");
        }
        line.addAll(command);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ByteArrayOutputStream e = new ByteArrayOutputStream();
        Process p = null;
        try {
            if (sleep != null) {
                Thread.sleep(sleep.toMillis());
            }
            ProcessBuilder pb = new ProcessBuilder(line).redirectInput(ProcessBuilder.Redirect.INHERIT)
                    .redirectErrorStream(grab == GRAB_ALL);
            if (directory != null) {
                pb.directory(directory.toFile().get());
            }
            p = pb.start();
            Thread t1 = pump(p.getInputStream(), o, grab == NO_GRAB ? System.out : null);
            Thread t2 = pump(p.getErrorStream(), e, System.err);
            exitCode = p.waitFor();
            t1.join();
            t2.join();
            out = o.toString();
            if (exitCode != 0) {
                String msg = (grab == GRAB_ALL ? out : e.toString()).trim();
                error = new IllegalStateException("command failed with exit code " + exitCode + ": "
                        + String.join(" ", line) + (msg.isEmpty() ? "" : "\n" + msg));
            }
        } catch (InterruptedException ex) {
            if (p != null) {
                p.destroyForcibly();
            }
            Thread.currentThread().interrupt();
            exitCode = -1;
            error = new IllegalStateException("interrupted: " + String.join(" ", line), ex);
        } catch (IOException | RuntimeException ex) {
            exitCode = -1;
            error = ex instanceof RuntimeException ? (RuntimeException) ex
                    : new IllegalStateException("unable to run " + String.join(" ", line) + ": " + ex.getMessage(), ex);
        }
        if (error != null && failFast) {
            throw error;
        }
        return this;
    }

    /** the extra options of the ssh and scp clients that stand in for the rnsh transport */
    public static String[] sshOptions() {
        String s = System.getProperty("nuts.ssh.options", System.getenv("NUTS_SSH_OPTIONS"));
        return s == null || s.isBlank() ? new String[0] : s.trim().split("\\s+");
    }

    private static Thread pump(InputStream in, ByteArrayOutputStream buf, PrintStream echo) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[8192];
            try {
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                    if (echo != null) {
                        echo.write(b, 0, n);
                        echo.flush();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        t.start();
        return t;
    }

    /** Stdout (merged with stderr under grabAll); runs with grabOut if not run yet. */
    public String grabbedOut() {
        if (!ran) {
            grab = Math.max(grab, GRAB_OUT);
            run();
        }
        return out;
    }

    /** Stdout only; runs with grabOut if not run yet. */
    public String grabbedOutOnly() {
        if (!ran) {
            grab = GRAB_OUT;
            run();
        }
        return out;
    }

    /** The grabbed text; runs with grabAll (stdout+stderr) if not run yet. */
    public String grabbedAll() {
        if (!ran) {
            grab = GRAB_ALL;
            run();
        }
        return out;
    }

    public NOptional<Throwable> resultException() {
        return error == null ? NOptional.ofNamedEmpty("result exception") : NOptional.of(error);
    }

    public int exitCode() {
        return exitCode;
    }
}
