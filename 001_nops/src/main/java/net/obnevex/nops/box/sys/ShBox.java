/*
 * Carries out commands and file operations on the local machine for the ShellBox contract.
 * Commands run through NExec with failFast. Arguments given to exec, kill and execExpr, the source
 * of upload and the URL of download pass through NOps.of().resolve first, while file paths go
 * through path(). Command runs, copies, removals, downloads and unzips each log one line tagged sh
 * with the name of the operation.
 */
package net.obnevex.nops.box.sys;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.obnevex.nops.NOps;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.core.NWorkspace;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;

/**
 * the shell of this machine: programs run through NExec, file operations are done in place.
 */
public class ShBox implements ShellBox {

    @Override
    public void exec(String... command) {
        // Each argument is resolved on its own, unlike execExpr, which resolves the whole line and
        // hands it to a shell.
        String[] resolved = NOps.of().resolve(command);
        log("exec", String.join(" ", resolved));
        NExec.ofSystem(resolved).failFast().run();
    }

    @Override
    public void kill(String... pids) {
        for (String pid : pids) {
            // Each pid is resolved and trimmed before parsing, so a non-numeric value throws
            // NumberFormatException; a pid with no live process is skipped.
            ProcessHandle.of(Long.parseLong(NOps.of().resolve(pid).trim())).ifPresent(ProcessHandle::destroyForcibly);
        }
    }

    @Override
    public void execExpr(String command) {
        String resolved = NOps.of().resolve(command);
        log("exec", resolved);
        NExec.ofSystem(shell(resolved)).failFast().run();
    }

    @Override
    public String execRawAsStr(String command) {
        log("exec", command);
        // Unlike execExpr, the text is not resolved, and the command's standard output is returned
        // as a string.
        return NExec.ofSystem(shell(command)).failFast().grabOut().run().grabbedOut();
    }

    private String[] shell(String command) {
        // Picks cmd /c on Windows and sh -c elsewhere, so that shell parses the whole text, pipes
        // and redirections included.
        return isWindow() ? new String[]{"cmd", "/c", command} : new String[]{"sh", "-c", command};
    }

    @Override
    public void mkdirs(String... paths) {
        for (String p : paths) {
            path(p).mkdirs();
        }
    }

    @Override
    public void upload(NPath from, String to) {
        upload(from.toString(), to);
    }

    @Override
    public void upload(String from, String to) {
        String rfrom = NOps.of().resolve(from);
        if (rfrom.endsWith("/*")) {
            copyFolder(rfrom.substring(0, rfrom.length() - 2), to);
        } else {
            cp(rfrom, to);
        }
    }

    @Override
    public void copyFolder(String from, String to) {
        // Creates the target first, then copies each direct child under its own name.
        NPath t = path(to).mkdirs();
        for (NPath child : path(from).list()) {
            t.resolve(child.name()).copyFrom(child);
        }
    }

    @Override
    public boolean exists(String path) {
        return path(path).exists();
    }

    /** copies a file or a folder to the given path (replacing files that exist there) */
    @Override
    public void cp(String from, String to) {
        NPath f = path(from);
        NPath t = path(to);
        log("cp", f + " " + t);
        // A missing source throws IllegalArgumentException before anything is copied.
        if (!f.exists()) {
            throw new IllegalArgumentException("not found " + f);
        }
        t.copyFrom(f);
    }

    /** removes files and folders; a * in the last name matches the files of the folder */
    @Override
    public void rm(String... paths) {
        for (String p : paths) {
            NPath r = path(p);
            log("rm", r.toString());
            if (r.name().contains("*")) {
                PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + r.name());
                if (r.parent().isDirectory()) {
                    r.parent().list().stream().filter(c -> m.matches(Paths.get(c.name()))).forEach(NPath::deleteTree);
                }
            } else if (r.exists()) {
                // Reached only for an existing path, so a missing plain path is skipped without
                // error.
                r.deleteTree();
            }
        }
    }

    @Override
    public void setExecutable(String file) {
        path(file).toFile().get().setExecutable(true);
    }

    @Override
    public void mkParentDirs(String file) {
        path(file).mkParentDirs();
    }

    @Override
    public boolean isWindow() {
        return NWorkspace.of().getOsFamily().isWindow();
    }

    @Override
    public boolean isDirectory(String file) {
        return path(file).isDirectory();
    }

    @Override
    public boolean isRegularFile(String file) {
        return path(file).isRegularFile();
    }

    @Override
    public void writeString(String file, String content) {
        // Parent folders are created first, so writing into a new folder works.
        path(file).mkParentDirs().writeString(content);
    }

    @Override
    public boolean isPosix() {
        return !isWindow();
    }

    /** downloads a URL (http, https, file...) to a local file */
    public void download(String url, String to) {
        String rurl = NOps.of().resolve(url);
        // Only the URL is resolved; the target's parent folders are created, an existing file is
        // replaced, and an IOException is rethrown unchecked.
        NPath t = path(to).mkParentDirs();
        log("download", rurl + " " + t);
        try (InputStream in = new URL(rurl).openStream()) {
            Files.copy(in, t.toFile().get().toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** extracts a zip file into a folder */
    public void unzipFolder(String zip, String folder) {
        NPath z = path(zip);
        NPath f = path(folder).mkdirs();
        log("unzip", z + " " + f);
        try (ZipInputStream in = new ZipInputStream(z.inputStream())) {
            // Each entry is written under the target folder by its name; Files.copy reads the
            // ZipInputStream only up to the end of the current entry, so the loop then moves on to
            // the next one.
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                NPath t = f.resolve(e.getName());
                if (e.isDirectory()) {
                    t.mkdirs();
                } else {
                    // Parent folders are created here because a zip may list a file before its
                    // folder entry or leave folder entries out.
                    Files.copy(in, t.mkParentDirs().toFile().get().toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void log(String op, String what) {
        // Log lines read like [sh] cp a b.
        NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] %s %s", "sh", op, what));
    }
}
