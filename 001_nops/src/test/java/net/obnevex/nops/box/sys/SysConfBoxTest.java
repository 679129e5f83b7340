package net.obnevex.nops.box.sys;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.obnevex.nops.NOps;
import net.obnevex.nops.box.TestHosts;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SysConfBoxTest {

    @Test
    void pullFileAndState(@TempDir Path root) throws Exception {
        assumeTrue(TestHosts.ssh(), "no sshd");
        Path conf = Files.writeString(TestHosts.tmp("sysconf").resolve("app.conf"), "k=v");
        SysConfBox box = new SysConfBox();
        NOps.of().set("RCONF_ROOT", root.toString());
        box.pullFile(conf.toString()).pullState("uname", "uname -s");
        Path host = root.resolve("actual/127.0.0.1");
        assertEquals("k=v", Files.readString(host.resolve("fs/" + conf)));
        // uname -s is expected to print Linux.
        assertEquals("Linux", Files.readString(host.resolve("state/uname")).trim());
    }
}
