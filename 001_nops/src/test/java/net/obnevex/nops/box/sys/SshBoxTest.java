/*
 * Runs SshBox and RnshBox against the local sshd, so remote paths are run folders on this machine
 * that the tests read directly. The setting R points at a folder named after the test's temporary
 * folder, and REMOTE_* come from TestHosts.ssh in the setup.
 */
package net.obnevex.nops.box.sys;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.obnevex.nops.NOps;
import net.obnevex.nops.box.TestHosts;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SshBoxTest {
    final SshBox ssh = new SshBox();
    @TempDir
    Path local;
    Path remote;

    @BeforeEach
    void hosts() {
        assumeTrue(TestHosts.ssh(), "no sshd");
        remote = TestHosts.tmp("ssh-" + local.getFileName());
        NOps.of().set("R", remote.toString());
    }

    @Test
    void remoteShell() throws Exception {
        assertEquals(System.getProperty("user.name") + "@127.0.0.1", ssh.connexion());
        // The space in a b and the quote in it's check that paths reach the remote shell quoted.
        ssh.mkdirs("$R/a b");
        ssh.exec("touch", "$R/a b/it's");
        ssh.execExpr("echo hello > '$R/a b/f2'");
        // Here the path is put in directly and quoted by the test itself.
        assertEquals("hello\n", ssh.execRawAsStr("cat '" + remote + "/a b/f2'"));
        assertTrue(ssh.isDirectory("$R/a b") && ssh.isRegularFile("$R/a b/it's") && ssh.exists("$R/a b/f2"));
        assertFalse(ssh.isRegularFile("$R/a b") || ssh.exists("$R/none") || ssh.isWindow());
        assertTrue(ssh.isPosix());
        ssh.writeString("$R/w/x.txt", "w");
        assertEquals("w", Files.readString(remote.resolve("w/x.txt")));
        Files.createDirectories(local.resolve("up/sub"));
        Files.writeString(local.resolve("up/sub/u.txt"), "u");
        ssh.upload(local + "/up", "$R/up");
        assertEquals("u", Files.readString(remote.resolve("up/sub/u.txt")));
        ssh.downloadFile("$R/a b/f2", local + "/down/f2");
        assertEquals("hello\n", Files.readString(local.resolve("down/f2")));
        ssh.downloadFolder("$R/up", local + "/down/up");
        assertEquals("u", Files.readString(local.resolve("down/up/sub/u.txt")));
        // The glob empties a b but keeps the folder; $R/up is removed whole.
        ssh.rm("$R/a b/*", "$R/up");
        assertTrue(Files.isDirectory(remote.resolve("a b")));
        assertFalse(Files.exists(remote.resolve("a b/f2")) || Files.exists(remote.resolve("up")));
    }

    @Test
    void rnsh() throws Exception {
        // Passes the sshd port and key options set by TestHosts.ssh to the nuts.ssh.options system
        // property.
        System.setProperty("nuts.ssh.options", "-o Port=" + NOps.of().get("REMOTE_PORT").get() + " " + NOps.of().get("REMOTE_SSH_OPTIONS").get());
        NOps.of().set("RNSH_USER", System.getProperty("user.name")).set("RNSH_HOST", "127.0.0.1");
        RnshBox rnsh = new RnshBox();
        rnsh.execExpr("echo hi > $R/r.txt");
        assertEquals("hi\n", Files.readString(remote.resolve("r.txt")));
        assertFalse(rnsh.exists("$R/none"));
        assertEquals("hi\n", rnsh.execRawAsStr("cat " + remote + "/r.txt"));
        assertEquals("hi\n", rnsh.execAsStr("cat $R/r.txt"));
        // one file system here: a '?' that a remote path (a URL) would cut shows which side is written
        rnsh.downloadFile("$R/r.txt", local + "/r?.txt");
        assertEquals("hi\n", Files.readString(local.resolve("r?.txt")));
    }

    @Test
    void failures() {
        assertThrows(RuntimeException.class, () -> ssh.exec("false"));
        // A missing remote file makes the download throw.
        assertThrows(RuntimeException.class, () -> ssh.downloadFile("$R/none", local + "/none"));
        // Nothing listens on a fresh free port, so even exists must throw instead of answering
        // false; the next setup's ssh call restores the port.
        NOps.of().set("REMOTE_PORT", String.valueOf(TestHosts.freePort()));
        assertThrows(RuntimeException.class, () -> ssh.exists("/"));
    }
}
