/*
 * Test hosts share one temporary folder made when the class loads and deleted by a shutdown hook,
 * and tmp hands out named subfolders of it. ssh starts the sshd at most once, caches whether that
 * worked, and on every call writes the REMOTE_* settings from the port and keys of that start. ok
 * runs a command and reports only whether it exited with 0, and freePort asks the OS for an unused
 * port.
 */
package net.obnevex.nops.box;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import net.obnevex.nops.NOps;

/**
 * the hosts of the box tests: an sshd started once on 127.0.0.1 (free port, keys made for the run) that SshBox's
 * settings point at, the local PostgreSQL, a Tomcat distribution ($TOMCAT_DIST or /opt/nops-hosts/tomcat).
 */
public final class TestHosts {
    public static final Path TMP = mkTemp();
    /**
     * Null until the first ssh call; after that the result is kept, so a failed start is not
     * retried.
     */
    private static Boolean ssh;
    private static int sshPort;

    public static Path tmp(String name) {
        try {
            return Files.createDirectories(TMP.resolve(name));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** true when the sshd runs; sets REMOTE_* (REMOTE_HOME is a folder of the run) */
    public static synchronized boolean ssh() {
        if (ssh == null) {
            ssh = startSshd();
        }
        // Written on each call, even when the sshd did not start, so a test that changed
        // REMOTE_PORT gets it back at the next ssh call.
        Path d = TMP.resolve("sshd");
        NOps.of().set("REMOTE_HOST", "127.0.0.1").set("REMOTE_PORT", String.valueOf(sshPort))
                .set("REMOTE_USER", System.getProperty("user.name"))
                .set("REMOTE_SSH_OPTIONS", "-i " + d.resolve("id") + " -o UserKnownHostsFile=/dev/null -o StrictHostKeyChecking=no -o LogLevel=ERROR")
                .set("REMOTE_HOME", tmp("remote-home").toString());
        return ssh;
    }

    public static boolean psql() {
        return ok("psql", "-w", "-h", "localhost", "-U", "postgres", "-c", "select 1");
    }

    public static Path tomcatDist() {
        String s = System.getenv("TOMCAT_DIST");
        return Path.of(s == null ? "/opt/nops-hosts/tomcat" : s);
    }

    public static boolean ok(String... cmd) {
        try {
            // Every call writes its output to the same ok.log, replacing the last one; a command
            // that cannot start counts as failed rather than throwing.
            return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(TMP.resolve("ok.log").toFile()).start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static int freePort() {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean startSshd() {
        Path d = tmp("sshd");
        if (!Files.isExecutable(Path.of("/usr/sbin/sshd")) || !ok("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", d + "/host")
                || !ok("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", d + "/id")) {
            return false;
        }
        // Kept in the field so later ssh calls can point REMOTE_PORT at it.
        int port = sshPort = freePort();
        try {
            // The client key made above becomes the only authorized key.
            Files.copy(d.resolve("id.pub"), d.resolve("keys"));
            Files.writeString(d.resolve("config"), String.join("\n", "Port " + port, "ListenAddress 127.0.0.1",
                    "HostKey " + d.resolve("host"), "AuthorizedKeysFile " + d.resolve("keys"), "PidFile " + d.resolve("pid"),
                    "StrictModes no", "UsePAM no", "PasswordAuthentication no", "KbdInteractiveAuthentication no", "Subsystem sftp internal-sftp", ""));
            // sshd run as root needs its privilege-separation folder /run/sshd.
            if ("root".equals(System.getProperty("user.name"))) {
                Files.createDirectories(Path.of("/run/sshd"));
            }
            // -D keeps sshd in the foreground, so the Process is the daemon itself and the
            // shutdown hook can stop it; -e sends its log to the log file.
            Process p = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", d + "/config")
                    .redirectErrorStream(true).redirectOutput(d.resolve("log").toFile()).start();
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            // Up to 50 connect tries 100 ms apart, about 5 seconds; the first accepted connection
            // means ready, and a dead process or no answer in time means false.
            for (int i = 0; i < 50 && p.isAlive(); i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (IOException e) {
                    Thread.sleep(100);
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static Path mkTemp() {
        try {
            Path p = Files.createTempDirectory("nops-box-test");
            Runtime.getRuntime().addShutdownHook(new Thread(() -> ok("rm", "-rf", p.toString())));
            return p;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
