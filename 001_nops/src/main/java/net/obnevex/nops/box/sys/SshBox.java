/*
 * Runs every operation on the remote machine by building ssh or scp command lines and handing them
 * to NExec. Commands go through run, test or execRawAsStr, which all wrap a remote command line
 * with sshCommand, while file transfers go through scp. Both sshCommand and scp start from
 * command, which adds BatchMode, REMOTE_SSH_OPTIONS and the port. The connection settings are read
 * again from NOps variables on each call, since no field holds them.
 */
package net.obnevex.nops.box.sys;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.obnevex.nops.NOps;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;

/**
 * a shell on a remote machine through the ssh and scp commands, run non-interactively (BatchMode).
 * The machine comes from NOps variables: REMOTE_HOST (required), REMOTE_USER and REMOTE_PORT (optional),
 * and REMOTE_SSH_OPTIONS (optional options given to both ssh and scp, such as "-i key -o UserKnownHostsFile=file").
 */
public class SshBox implements ShellBox {

    public String getHost() {
        // REMOTE_HOST is read with get() and no fallback, so every remote call needs it set.
        return String.valueOf(NOps.of().get("REMOTE_HOST").get());
    }

    /** user@host, or host when REMOTE_USER is not set */
    public String connexion() {
        String user = var("REMOTE_USER");
        return (NBlankable.isBlank(user) ? "" : user + "@") + getHost();
    }

    /** the ssh command line that runs the given command line on the remote machine */
    public List<String> sshCommand(String remoteCommand) {
        // ssh takes the port after -p, while scp uses -P. -n feeds ssh's standard input from
        // /dev/null, so the remote command never waits on local input. The remote command line
        // goes last as one argument, and the remote shell parses it.
        List<String> cmd = command("ssh", "-p");
        cmd.add("-n");
        cmd.add(connexion());
        cmd.add(remoteCommand);
        return cmd;
    }

    @Override
    public void exec(String... command) {
        // each argument is resolved, then quoted on its own, then joined with spaces:
        // exec("mkdir", "-p", "a b") sends 'mkdir' '-p' 'a b', so the space stays inside one
        // argument.
        run(Arrays.stream(NOps.of().resolve(command)).map(SshBox::quote).collect(Collectors.joining(" ")));
    }

    @Override
    public void kill(String... pids) {
        // with no pid, nothing is sent to the remote machine.
        if (pids.length > 0) {
            List<String> args = new ArrayList<>(List.of("kill", "-9"));
            args.addAll(Arrays.asList(pids));
            exec(args.toArray(new String[0]));
        }
    }

    @Override
    public void execExpr(String command) {
        run(NOps.of().resolve(command));
    }

    @Override
    public String execRawAsStr(String command) {
        log("exec", command);
        // unlike exec, the command is neither resolved nor quoted; failFast makes a non-zero exit
        // fail, and the grabbed standard output is returned.
        return NExec.ofSystem(sshCommand(command).toArray(new String[0])).failFast().grabOut().run().grabbedOut();
    }

    @Override
    public void mkdirs(String... paths) {
        List<String> args = new ArrayList<>(List.of("mkdir", "-p"));
        args.addAll(Arrays.asList(paths));
        exec(args.toArray(new String[0]));
    }

    @Override
    public void upload(NPath from, String to) {
        upload(from.toString(), to);
    }

    /** a local folder (or folder/*) is copied into the remote folder, a file to the remote path */
    @Override
    public void upload(String from, String to) {
        String rfrom = NOps.of().resolve(from);
        String rto = NOps.of().resolve(to);
        NPath f = NPath.of(rfrom.endsWith("/*") ? rfrom.substring(0, rfrom.length() - 2) : rfrom);
        log("upload", f + " to " + connexion() + ":" + rto);
        // for a folder, the remote folder is created first and the local path gets /. appended, so
        // scp -r copies the folder's content into it rather than nesting a dist folder inside it.
        if (f.isDirectory()) {
            mkdirs(rto);
            scp(f + "/.", remote(rto));
        } else {
            scp(f.toString(), remote(rto));
        }
    }

    public void downloadFile(String from, String to) {
        // the local parent folders are created before scp writes the file.
        NPath t = NOps.of().path(to).mkParentDirs();
        log("download", connexion() + ":" + NOps.of().resolve(from) + " to " + t);
        scp(remote(NOps.of().resolve(from)), t.toString());
    }

    /** copies the remote folder's content into the local folder */
    public void downloadFolder(String from, String to) {
        NPath t = NOps.of().path(to).mkdirs();
        log("download", connexion() + ":" + NOps.of().resolve(from) + " to " + t);
        // /. on the remote side copies the folder's content into the local folder, which mkdirs
        // created just before.
        scp(remote(NOps.of().resolve(from) + "/."), t.toString());
    }

    @Override
    public void copyFolder(String from, String to) {
        // does the same content copy as upload, but on the remote side: from/. puts the children
        // of from directly into to.
        exec("mkdir", "-p", to);
        exec("cp", "-r", from + "/.", to);
    }

    @Override
    public boolean exists(String path) {
        return test("-e", path);
    }

    @Override
    public void cp(String from, String to) {
        exec("cp", "-r", from, to);
    }

    @Override
    public void rm(String... paths) {
        List<String> args = new ArrayList<>(List.of("rm", "-Rf"));
        args.addAll(Arrays.asList(paths));
        exec(args.toArray(new String[0]));
    }

    @Override
    public void setExecutable(String file) {
        exec("chmod", "+x", file);
    }

    @Override
    public void mkParentDirs(String file) {
        NPath parent = path(file).parent();
        // with no parent, or with the root as parent, there is nothing to create.
        if (parent != null && !parent.isRoot()) {
            mkdirs(parent.toString());
        }
    }

    @Override
    public boolean isWindow() {
        try {
            // cmd /c ver only works on a Windows remote shell; any failure, a failed ssh
            // connection included, reads as not Windows.
            return execRawAsStr("cmd /c ver").contains("Windows");
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isDirectory(String file) {
        return test("-d", file);
    }

    @Override
    public boolean isRegularFile(String file) {
        return test("-f", file);
    }

    @Override
    public void writeString(String file, String content) {
        mkParentDirs(file);
        // the content goes to a local temporary file named like the target and is sent with
        // upload, and the finally deletes that file even when the upload fails. mkParentDirs runs
        // first so that the remote parent exists for scp.
        NPath temp = NPath.ofTempFile(path(file).name());
        try {
            temp.writeString(content);
            upload(temp.toString(), file);
        } finally {
            temp.delete();
        }
    }

    @Override
    public boolean isPosix() {
        // test -d / succeeds on a POSIX shell that has a root folder.
        return test("-d", "/");
    }

    private boolean test(String flag, String file) {
        String line = "test " + flag + " " + quote(NOps.of().resolve(file));
        // failFast(false) keeps a false test (exit 1) from throwing. 255 is the exit status ssh
        // uses for its own errors, so it is told apart from a false result.
        int code = NExec.ofSystem(sshCommand(line).toArray(new String[0])).failFast(false).run().exitCode();
        if (code == 255) {
            throw new IllegalStateException("ssh failed on " + connexion());
        }
        return code == 0;
    }

    private void run(String line) {
        log("exec", line);
        NExec.ofSystem(sshCommand(line).toArray(new String[0])).failFast().run();
    }

    private void scp(String from, String to) {
        List<String> cmd = command("scp", "-P");
        cmd.addAll(List.of("-r", from, to));
        NExec.ofSystem(cmd.toArray(new String[0])).failFast().run();
    }

    /** the program with BatchMode, REMOTE_SSH_OPTIONS and the port (given with portFlag) */
    private List<String> command(String program, String portFlag) {
        // BatchMode=yes makes ssh and scp fail instead of prompting for a password or a host
        // confirmation.
        List<String> cmd = new ArrayList<>(List.of(program, "-o", "BatchMode=yes"));
        String options = var("REMOTE_SSH_OPTIONS");
        if (!NBlankable.isBlank(options)) {
            // options are split on spaces and tabs, so a single option value cannot contain a
            // space.
            cmd.addAll(NStringUtils.split(options, " \t", true, true));
        }
        String port = var("REMOTE_PORT");
        if (!NBlankable.isBlank(port)) {
            cmd.add(portFlag);
            cmd.add(port);
        }
        return cmd;
    }

    private String remote(String path) {
        return connexion() + ":" + path;
    }

    /** quotes for the remote shell, leaving * unquoted so that it still matches file names */
    private static String quote(String s) {
        // each ' becomes '\'' (close the quote, add an escaped quote, reopen). Each * closes and
        // reopens the quotes around itself, so /tmp/x* gives '/tmp/x'*'' and the remote shell
        // expands the glob.
        return "'" + s.replace("'", "'\\''").replace("*", "'*'") + "'";
    }

    private static String var(String name) {
        // gives null when the variable is unset, which callers check with isBlank.
        return NOps.of().get(name).map(String::valueOf).orNull();
    }

    private void log(String op, String what) {
        NLog.ofScoped(getClass()).log(NMsg.ofC("[%s:%s] %s %s", "ssh", connexion(), op, what));
    }
}
