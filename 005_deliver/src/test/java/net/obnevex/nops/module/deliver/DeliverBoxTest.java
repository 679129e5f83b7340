package net.obnevex.nops.module.deliver;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.obnevex.nops.NOps;
import net.obnevex.nops.box.TestHosts;
import net.obnevex.nops.util.WinUtils;
import net.obnevex.nuts.core.NOsFamily;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.net.NConnectionString;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * deploys to the test sshd. The strategies run a bare "ssh user@host command": the ssh that the pom puts first on
 * the PATH adds the sshd's port and key and records each call. What only a Windows or systemd host runs (cmd,
 * powershell, systemctl) is recorded only (a start of the service "down" fails), so the tests check those command lines.
 */
class DeliverBoxTest {
    static final Path LOG = TestHosts.TMP.resolve("ssh.log");
    static final String TO = System.getProperty("user.name") + "@127.0.0.1 ";
    @TempDir
    Path local;
    Path remote;
    DeliverBox box;

    @BeforeAll
    static void ssh() throws Exception {
        assumeTrue(TestHosts.ssh(), "no sshd");
        Path ssh = Files.createDirectories(Path.of("target/test-ssh")).resolve("ssh");
        Files.writeString(ssh, "#!/bin/sh\nprintf '%s\\n' \"$*\" >> '" + LOG + "'\n"
                + "case \"$2\" in *net\\ start\\ down*) exit 2;; cmd\\ *|powershell\\ *|systemctl\\ *) exit 0;; esac\n"
                + "exec /usr/bin/ssh -n -o BatchMode=yes -p " + NOps.of().get("REMOTE_PORT").get() + " "
                + NOps.of().get("REMOTE_SSH_OPTIONS").get() + " \"$@\"\n");
        assertTrue(ssh.toFile().setExecutable(true));
    }

    @BeforeEach
    void box() throws Exception {
        Files.deleteIfExists(LOG);
        remote = TestHosts.tmp("deliver-" + local.getFileName());
        box = new DeliverBox().setRemoteConnection(NConnectionString.of(TO.trim())).setRemoteOsFamily(NOsFamily.LINUX)
                .setRemoteRunningFolder(remote.toString()).setAppName("app")
                .setArtifact(NPath.of(Files.writeString(local.resolve("app.jar"), "v2").toString()));
    }

    /** the remote commands sent to the recording ssh that start with one of the programs */
    static List<String> sent(String... programs) throws Exception {
        return Files.readAllLines(LOG).stream().filter(l -> l.startsWith(TO)).map(l -> l.substring(TO.length()))
                .filter(l -> Arrays.stream(programs).anyMatch(p -> l.startsWith(p + " "))).toList();
    }

    @Test
    void jarDeploy() throws Exception {
        String name = "deliver-app-" + local.getFileName();
        Process app = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 300").start();
        assertTrue(box.setDeployStrategy(DeployStrategies.jarDeployStrategy().setRunningProcessFilter(name, "300")).deploy());
        assertTrue(app.waitFor(10, TimeUnit.SECONDS), "the running app is killed");
        assertEquals("v2", Files.readString(remote.resolve("app.jar")));
        String log = box.getLastStartedLogFile().toString();
        assertTrue(log.matches(remote + "/logs/app-\\d{14}\\.log"), log);
        // the start is a Windows .bat: followed to the command line it sends
        assertEquals(List.of("cmd /c mkdir " + WinUtils.toWinPath(remote + "/logs"),
                "cmd /c " + WinUtils.toWinPath(remote + "/app.bat") + " > " + WinUtils.toWinPath(log) + " 2>&1"), sent("cmd"));
    }

    @Test
    void serviceDeploy() throws Exception {
        assertTrue(box.setDeployStrategy(DeployStrategies.apacheTomcatDeployStrategy()).deploy());
        assertEquals("v2", Files.readString(remote.resolve("app.jar")));
        assertTrue(box.setRemoteOsFamily(NOsFamily.WINDOWS).setDeployStrategy(DeployStrategies.apacheHttpdDeployStrategy()).deploy());
        assertEquals(List.of("systemctl stop apache-tomcat", "systemctl start apache-tomcat",
                "powershell -Command \"net stop Apache2.4\"", "powershell -Command \"net start Apache2.4\""), sent("systemctl", "powershell"));
        // a service that does not start on Windows fails the deploy
        assertThrows(RuntimeException.class, () -> box.setDeployStrategy(DeployStrategies.apacheHttpdDeployStrategy().setServiceName("down")).deploy());
    }

    @Test
    void statusChecks() throws Exception {
        box.setUrl("http://127.0.0.1:8080/app").setLastStartedLogFile(NPath.of(remote + "/logs/app.log"));
        assertFalse(box.setDeployStrategy(new ServiceBasedDeployStrategy().setServiceName("app"))
                .setAppStatusStrategy(DeployStrategies.npmAppStatusStrategy()).deploy());
        Thread.currentThread().interrupt(); // cuts the 180 s wait for the app's start short (NOps.sleepMillis ends at once)
        assertFalse(DeployStrategies.springBootAppStatusStrategy().testRemoteRunningApp(box));
        // no status code and no log came back: both checks say the app does not run
        assertEquals(List.of("powershell -Command \"(Invoke-WebRequest -Uri 'http://127.0.0.1:8080/app' -UseBasicParsing).StatusCode\"",
                "powershell -Command \"Get-Content '" + remote + "/logs/app.log'\""), sent("powershell"));
    }
}
