package net.obnevex.nops.box.sys;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nuts.io.NPath;

/**
 * a shell on this machine (ShBox) or on a remote one (SshBox, RnshBox).
 * Every argument is resolved with NOps.resolve, except the command of execRawAsStr.
 */
public interface ShellBox extends NOpsBox {

    /** runs a program with its arguments (no shell), fails on a non-zero exit */
    void exec(String... command);

    void kill(String... pids);

    /** runs a shell command line (pipes, redirections...) */
    void execExpr(String command);

    /** runs a shell command line as is (no variable resolution) and returns its output */
    String execRawAsStr(String command);

    void mkdirs(String... paths);

    void upload(NPath from, String to);

    /** copies a local file or folder (or folder/* : its children) to the given path of the shell */
    void upload(String from, String to);

    void copyFolder(String from, String to);

    boolean exists(String path);

    void cp(String from, String to);

    void rm(String... paths);

    void setExecutable(String file);

    void mkParentDirs(String file);

    boolean isWindow();

    boolean isDirectory(String file);

    boolean isRegularFile(String file);

    void writeString(String file, String content);

    boolean isPosix();

    default NPath path(String file) {
        return NOps.of().path(file);
    }
}
