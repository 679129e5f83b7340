/*
 * Checks TomcatBox's refusals without a server, then runs a private copy of a Tomcat distribution
 * and drives deploy, redeploy, undeploy and archive, polling HTTP until each change is served. The
 * copy listens on free ports and is stopped in a finally block, then its logs are removed.
 */
package net.obnevex.nops.box.srv;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.obnevex.nops.box.TestHosts;
import net.obnevex.nops.box.sys.ShBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TomcatBoxTest {
    @TempDir
    Path dir;

    @Test
    void rules() {
        TomcatBox tc = new TomcatBox();
        assertThrows(RuntimeException.class, tc::rmlogs);
        tc.setTomcatHome(dir.toString());
        // app.war is a relative path and app.txt has the wrong extension; both must be refused
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> tc.deploy("app.war", "app"));
        assertThrows(IllegalArgumentException.class, () -> tc.deploy(dir + "/app.txt", "app"));
    }

    @Test
    void runAndDeploy() throws Exception {
        Path dist = TestHosts.tomcatDist();
        assumeTrue(Files.isExecutable(dist.resolve("bin/startup.sh")), "no tomcat in " + dist);
        Path home = dir.resolve("tomcat");
        Path apps = home.resolve("webapps");
        ShBox sh = new ShBox();
        sh.cp(dist.toString(), home.toString());
        // Removes the stock web applications so only the test's apps are deployed.
        sh.rm(apps + "/docs", apps + "/examples", apps + "/manager", apps + "/host-manager");
        int port = TestHosts.freePort();
        Path xml = home.resolve("conf/server.xml");
        // Swaps the quoted HTTP port 8080 and shutdown port 8005 in server.xml for free ports, so
        // a Tomcat already running on the defaults does not clash.
        Files.writeString(xml, Files.readString(xml).replace("\"8080\"", "\"" + port + "\"").replace("\"8005\"", "\"" + TestHosts.freePort() + "\""));
        String war = dir + "/deploy/app.war";
        zip(war, "v1");
        TomcatBox tc = new TomcatBox().setTomcatHome(home.toString());
        tc.start();
        try {
            await(() -> !tc.pids().isEmpty());
            tc.deploy(war, "app");
            await(() -> "v1".equals(get(port, "/app/")));
            zip(war, "v2");
            tc.redeploy(war, "app.war");
            // Redeploy moves the previous war into the old folder beside it, deploy/old/app.war.
            assertTrue(Files.isRegularFile(dir.resolve("deploy/old/app.war")));
            await(() -> "v2".equals(get(port, "/app/")));
            tc.undeploy(war, "app.war");
            assertFalse(Files.exists(apps.resolve("app.war")) || Files.exists(apps.resolve("app")));
            tc.archive(war, "ROOT");
            assertTrue(Files.isDirectory(dir.resolve("deploy/old/ROOT")));
            zip(dir + "/deploy/site.zip", "s");
            tc.deploy(dir + "/deploy/site.zip", "site");
            await(() -> "s".equals(get(port, "/site/")));
        } finally {
            tc.stop();
        }
        // Waits for every Tomcat process to end before removing its logs.
        await(() -> tc.pids().isEmpty());
        tc.rmlogs();
        assertEquals(0, home.resolve("logs").toFile().list().length);
    }

    static void zip(String file, String index) throws Exception {
        Files.createDirectories(Path.of(file).getParent());
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(file))) {
            z.putNextEntry(new ZipEntry("index.html"));
            z.write(index.getBytes());
        }
    }

    /**
     * Any error, including a refused connection while Tomcat starts, gives null, so await keeps
     * polling.
     */
    static String get(int port, String path) {
        try (var in = new URL("http://127.0.0.1:" + port + path).openStream()) {
            return new String(in.readAllBytes());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries up to 120 times 500 ms apart, about 60 seconds, then asserts one last evaluation so a
     * timeout fails the test.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 120 && !c.getAsBoolean(); i++) {
            Thread.sleep(500);
        }
        assertTrue(c.getAsBoolean());
    }
}
