/*
 * Drives ShBox on local paths in a temporary folder set as the setting T, which $T and ${T} expand
 * to. The tests cover file and folder commands, shell expressions, a kill, a download from an
 * in-process HTTP server with unzipping, and the calls that must throw.
 */
package net.obnevex.nops.box.sys;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import net.obnevex.nops.NOps;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShBoxTest {
    final ShBox sh = new ShBox();
    @TempDir
    Path dir;

    @Test
    void filesAndCommands() throws Exception {
        NOps.of().set("T", dir.toString());
        sh.mkdirs("$T/a/b");
        sh.exec("touch", "$T/a/b/f");
        // The parent a/c does not exist yet, so writeString has to create it.
        sh.writeString("${T}/a/c/g.txt", "hello");
        assertTrue(sh.isDirectory("$T/a/b"));
        assertTrue(sh.isRegularFile("$T/a/c/g.txt"));
        assertFalse(sh.isRegularFile("$T/a/b"));
        sh.cp("$T/a", "$T/copy");
        assertEquals("hello", Files.readString(dir.resolve("copy/c/g.txt")));
        assertTrue(sh.exists("$T/copy/b/f"));
        // The glob removes only the .txt files and leaves the folder c.
        sh.rm("$T/copy/c/*.txt", "$T/a");
        assertFalse(sh.exists("$T/copy/c/g.txt"));
        assertTrue(sh.exists("$T/copy/c"));
        assertFalse(sh.exists("$T/a"));
        sh.execExpr("echo hi > $T/e.txt");
        assertEquals("hi\n", Files.readString(dir.resolve("e.txt")));
        // The shell, not the settings, sets T here, so the raw string reaches the shell unexpanded
        // and prints raw.
        assertEquals("raw\n", sh.execRawAsStr("T=raw; echo $T"));
        Process p = new ProcessBuilder("sleep", "60").start();
        sh.kill(String.valueOf(p.pid()));
        assertTrue(p.waitFor(10, TimeUnit.SECONDS));
    }

    @Test
    void downloadAndUnzip() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("d/f.txt"));
            z.write("content".getBytes());
        }
        // Port 0 lets the OS pick a free port, read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/x.zip", e -> {
            // The exact length is sent so the client reads the whole zip.
            e.sendResponseHeaders(200, zip.size());
            e.getResponseBody().write(zip.toByteArray());
            e.close();
        });
        http.start();
        try {
            sh.download("http://127.0.0.1:" + http.getAddress().getPort() + "/x.zip", dir + "/dl/x.zip");
        } finally {
            http.stop(0);
        }
        sh.unzipFolder(dir + "/dl/x.zip", dir + "/out");
        assertEquals("content", Files.readString(dir.resolve("out/d/f.txt")));
    }

    @Test
    void failures() {
        assertThrows(RuntimeException.class, () -> sh.exec("false"));
        assertThrows(RuntimeException.class, () -> sh.execRawAsStr("exit 3"));
        assertThrows(RuntimeException.class, () -> sh.cp(dir + "/missing", dir + "/x"));
        // An unset variable in a path is an error rather than an empty expansion.
        assertThrows(RuntimeException.class, () -> sh.mkdirs("$NOPS_UNDEFINED_VAR/x"));
    }
}
