/*
 * Edits a copy of a hosts file through HostsBox.PosixTable: adding, finding and removing names,
 * then checking the formatted text and, with sudo, that store writes it without changing
 * permissions.
 */
package net.obnevex.nops.box.sys;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.obnevex.nops.box.TestHosts;
import net.obnevex.nuts.io.NPath;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostsBoxTest {

    @Test
    void editTable(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("hosts"), "## local\n127.0.0.1\tlocalhost\n\n192.0.2.7 db db.test\n");
        HostsBox.PosixTable t = new HostsBox.PosixTable(NPath.of(file.toString()));
        t.load();
        assertTrue(t.addHost("127.0.0.1", "app.test"));
        // The same name on the same address is a duplicate and is not added again.
        assertFalse(t.addHost("127.0.0.1", "app.test"));
        assertTrue(t.addHost("192.0.2.100", "web.test"));
        assertTrue(t.containsHost("db.test") && t.containsHost("192.0.2.7"));
        assertEquals("192.0.2.7", t.findHosts("db").get(0).host);
        assertTrue(t.removeHost("db.test"));
        assertTrue(t.removeHost("db"));
        assertFalse(t.containsHost("192.0.2.7") || t.removeHost("db"));
        String expected = "# local\n127.0.0.1   localhost app.test\n\n192.0.2.100 web.test\n";
        assertEquals(expected, t.format());
        assumeTrue(TestHosts.ok("sudo", "true"), "no sudo");
        var perms = Files.getPosixFilePermissions(file);
        t.store();
        assertEquals(expected, Files.readString(file));
        assertEquals(perms, Files.getPosixFilePermissions(file));
    }

    @Test
    void systemTable() {
        assertTrue(new HostsBox().loadTable().containsHost("localhost"));
    }
}
