/*
 * Round-trips an Apache site file through a bare git repository: the file is written locally,
 * pulled by Apache2Box into the repository under the server name, edited in a clone and pushed
 * back onto the file system.
 */
package net.obnevex.nops.box.srv;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.obnevex.nops.box.TestHosts;
import net.obnevex.nops.box.sys.ShBox;
import net.obnevex.nuts.command.NExec;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** the "remote" is the local sshd: the site file is written in this machine's /etc/apache2 and removed after */
class Apache2BoxTest {

    @Test
    void pullAndPushSite(@TempDir Path dir) throws Exception {
        assumeTrue(TestHosts.ssh() && TestHosts.ok("git", "config", "user.email") && Files.isWritable(Path.of("/etc")), "no sshd, git identity or root");
        String name = "nops-test-" + dir.getFileName();
        Path site = Path.of("/etc/apache2/sites-enabled/" + name + ".conf");
        // Climbs to the topmost missing ancestor so the cleanup removes every folder the test
        // creates; if /etc/apache2 does not exist, made becomes /etc/apache2.
        Path made = site;
        while (!Files.exists(made.getParent())) {
            made = made.getParent();
        }
        ShBox sh = new ShBox();
        try {
            sh.writeString(site.toString(), "v1");
            String repo = dir + "/sites.git";
            sh.exec("git", "init", "-q", "--bare", repo);
            Apache2Box box = new Apache2Box();
            box.open(repo, "srv1");
            box.pullSite("srv1", name);
            box.close();
            // The site path is absolute, so the repository file is
            // srv1/etc/apache2/sites-enabled/<name>.conf.
            String file = "srv1" + site;
            assertEquals("v1", git(dir, "--git-dir=" + repo, "show", "HEAD:" + file));
            git(dir, "clone", "-q", repo, dir + "/edit");
            Files.writeString(dir.resolve("edit/" + file), "v2");
            git(dir.resolve("edit"), "commit", "-qam", "v2");
            git(dir.resolve("edit"), "push", "-q");
            box.open(repo, "srv1");
            box.pushSite("srv1", name);
            // srv2 has no copy of the site in the repository, so pushing it must fail with that
            // message.
            assertTrue(assertThrows(RuntimeException.class, () -> box.pushSite("srv2", name)).getMessage().contains("not in the repository"));
            box.close();
            assertEquals("v2", Files.readString(site));
        } finally {
            sh.rm(made.toString());
        }
    }

    /**
     * Runs git in dir and returns its output; failFast makes a nonzero exit throw.
     */
    static String git(Path dir, String... args) {
        return NExec.of("git").command(args).directory(net.obnevex.nuts.io.NPath.of(dir.toString())).failFast().grabOut().run().grabbedOut();
    }
}
