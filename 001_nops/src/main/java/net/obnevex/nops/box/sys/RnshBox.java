/*
 * Runs shell commands and file transfers on a remote host over an rnsh connection described by an
 * NConnectionString. Each remote call rebuilds the connection string from the current user,
 * password, host, port, context path and tls flag, so a change to any of them affects the next
 * call. Arguments and paths are mostly passed through NOps.resolve first. Helpers such as mkdirs,
 * rm, cp, mv, kill and setExecutable just assemble an argument list for exec. Transfers use
 * NPath.copyFrom between a local path and a remote path built from the same connection string, and
 * log lines use a copy of that string with the password removed.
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
import net.obnevex.nuts.net.NConnectionString;
import net.obnevex.nuts.net.NConnectionStringBuilder;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NTextStyle;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NMapBuilder;
import net.obnevex.nuts.util.NStringUtils;

public class RnshBox implements ShellBox {

    /**
     * A non-null field wins. When a field is null, the getters fall back to the NOps variables
     * RNSH_USER, RNSH_PASSWORD and RNSH_HOST, which the setters also write.
     */
    private String user;
    private String password;
    private String contextPath;
    private String host;
    /**
     * port and contextPath are read only by nConnectionString: a blank port becomes 8899, and a
     * blank or '/' context path is left out of the query.
     */
    private String port;
    protected boolean explodedUpload = false;
    protected boolean tls = false;

    public String getUser() {
        if (user != null) {
            return user;
        }
        return NOps.of().get("RNSH_USER").map(String::valueOf).orNull();
    }

    public String getPassword() {
        if (password != null) {
            return password;
        }
        return NOps.of().get("RNSH_PASSWORD").map(String::valueOf).orNull();
    }

    public String getHost() {
        if (host != null) {
            return host;
        }
        return NOps.of().get("RNSH_HOST").map(String::valueOf).orNull();
    }

    /**
     * Stores both values, including in the NOps variables, and fails at once if no host is
     * available rather than at the first remote call.
     */
    public RnshBox connect(String user, String host) {
        setUser(user);
        setHost(host);
        checkConfig();
        return this;
    }

    @Override
    public void exec(String... command) {
        checkConfig();
        // Each argument is resolved on its own before logging and running. resolved.get(0) is
        // shown as the command name, so an empty command array fails here.
        List<String> resolved = Arrays.stream(command).map(x -> NOps.of().resolve(x)).collect(Collectors.toList());
        log(NMsg.ofC("%s %s", nConnectionStringForLog(), NMsg.ofStyled(resolved.get(0), NTextStyle.primary1()), String.join(" ", resolved)));
        NExec.of(resolved.toArray(new String[0])).connectionString(nConnectionString().toString()).failFast().run();
    }


    @Override
    public void kill(String... pids) {
        // With no pids, no remote command is run.
        if(pids.length==0){
            return;
        }
        ArrayList<String> args = new ArrayList<>();
        args.add("kill");
        args.add("-9");
        args.addAll(Arrays.asList(pids));
        exec(args.toArray(new String[0]));
    }

    @Override
    public void execExpr(String command) {
        // The resolved form is used only for the log. exec receives the original string, resolves
        // it again and passes it as a single argument.
        String resolvedCommand = NOps.of().resolve(command);
        log(NMsg.ofC("##exec## %s", resolvedCommand));
        checkConfig();
        exec(command);
    }

    @Override
    public String execRawAsStr(String command) {
        log(NMsg.ofC("##exec## %s", command));
        checkConfig();
        return NExec.of(command).connectionString(nConnectionString().toString()).failFast().grabbedAll();
    }

    public String execAsStr(String command) {
        // Resolves the command first, then delegates to execRawAsStr.
        return execRawAsStr(NOps.of().resolve(command));
    }

    @Override
    public void mkdirs(String... paths) {
        List<String> args = new ArrayList<>();
        args.add("mkdir");
        args.add("-p");
        args.addAll(Arrays.asList(paths));
        exec(args.toArray(new String[0]));
    }

    @Override
    public void upload(NPath from, String to) {
        upload(from.toString(), to);
    }

    public void scpOrRsync(String from, String to) {
        // The local source is resolved here, and remotePath resolves the remote target onto the
        // connection string.
        remotePath(to).copyFrom(NPath.of(NOps.of().resolve(from)));
    }

    public void uploadIfExists(String from, String to) {
        if (NOps.of().path(from).exists()) {
            upload(from, to);
        }
    }

    @Override
    public void upload(String from, String to) {
        checkConfig();
        String parent = NOps.of().path(to).parent().toString();
        String rfrom = NOps.of().resolve(from);
        if (rfrom.endsWith("/*")) {
            String fromFolder = rfrom.substring(0, rfrom.length() - 2);
            if (explodedUpload) {
                // Exploded mode copies one child at a time. For child 'lib' and target '/opt/app',
                // the target is '/opt/app/lib'. A directory child is first created remotely, and
                // then the target is set back to its parent, '/opt/app'.
                for (NPath child : NOps.of().path(fromFolder).list()) {
                    String rto = NOps.of().resolve(to) + "/" + child.name();
                    if (child.isDirectory()) {
                        mkdirs(rto);
                        rto = NOps.of().path(rto).parent().toString();
                    }
                    scpOrRsync(child.toString(), rto);
                }
            } else {
                // Whole-folder mode creates the resolved target and copies into its parent when
                // the directory check holds; otherwise it copies straight to the target.
                String rto = NOps.of().resolve(to);
                if (NOps.of().path(from).isDirectory()) {
                    mkdirs(rto);
                    rto = NOps.of().path(rto).parent().toString();
                }
                log(NMsg.ofC("%s %s to %s",
                        NMsg.ofStyled("upload", NTextStyle.primary4()),
                        NMsg.ofStyled(fromFolder, NTextStyle.path()),
                        nConnectionStringForLog().builder().path(rto).build()
                ));
                scpOrRsync(fromFolder, rto);
            }
        } else {
            // Plain source: a directory gets the same mkdirs-then-parent handling, and a file is
            // copied directly to the resolved target.
            String rto = NOps.of().resolve(to);
            if (NOps.of().path(from).isDirectory()) {
                mkdirs(rto);
                rto = NOps.of().path(rto).parent().toString();
            }
            log(NMsg.ofC("%s %s to %s",
                    NMsg.ofStyled("upload", NTextStyle.primary4()),
                    NMsg.ofStyled(rfrom, NTextStyle.path()),
                    nConnectionStringForLog().builder().path(rto).build()
            ));
            scpOrRsync(rfrom, rto);
        }
    }

    private void checkConfig() {
        // Only the host is required. User and password may be missing, and a blank port later
        // defaults to 8899.
        NAssert.requireNamedNonBlank(getHost(), "connection");
    }

    public void downloadFile(String from, String to) {
        String resolvedTo = NOps.of().resolve(to);
        log(NMsg.ofC("%s %s to %s",
                NMsg.ofStyled("download", NTextStyle.primary4()), nConnectionStringForLog().builder().path(NOps.of().resolve(from)).build(),
                NMsg.ofStyled(resolvedTo, NTextStyle.path())
        ));
        checkConfig();
        // The local target is resolved here, and remotePath resolves the remote source.
        NPath.of(resolvedTo).copyFrom(remotePath(from));
    }

    public void downloadFolder(String from, String to) {
        String resolvedTo = NOps.of().resolve(to);
        ShBox sh = new ShBox();
        // Local parent folders are created through a ShBox before copying. Apart from that, the
        // only difference from downloadFile is the '/' appended to the remote source.
        sh.mkParentDirs(resolvedTo);
        log(NMsg.ofC("%s %s to %s",
                NMsg.ofStyled("download", NTextStyle.primary4()),
                nConnectionStringForLog().builder().path(NOps.of().resolve(from)).build(),
                NMsg.ofStyled(resolvedTo, NTextStyle.path())));
        checkConfig();
        NPath.of(resolvedTo).copyFrom(remotePath(from + "/"));
    }

    @Override
    public void copyFolder(String from, String to) {
        String resolvedFrom = NOps.of().resolve(from);
        String resolvedTo = NOps.of().resolve(to);
        // The 'src/.' form makes cp -r copy the folder's contents, hidden entries included, into
        // the target instead of nesting src inside it. The preceding mkdir -p ensures the target
        // exists.
        exec("mkdir", "-p", resolvedTo);
        exec("cp", "-r", resolvedFrom + "/.", resolvedTo);
    }

    @Override
    public boolean exists(String path) {
        // Any exception from exec, a connection failure included, is read as "does not exist".
        try {
            exec("stat", path);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    public void cp(String from, String to) {
        List<String> args = new ArrayList<>();
        args.add("cp");
        args.add("-r");
        args.add(NOps.of().resolve(from));
        args.add(NOps.of().resolve(to));
        exec(args.toArray(new String[0]));
    }

    public void mv(String from, String to) {
        List<String> args = new ArrayList<>();
        args.add("mv");
        args.add(NOps.of().resolve(from));
        args.add(NOps.of().resolve(to));
        exec(args.toArray(new String[0]));
    }

    protected void log(NMsg msg) {
        NLog.ofScoped(getClass()).log(NMsg.ofC("[%s:%s] %s", NMsg.ofStyled("nsrv", NTextStyle.primary4()), nConnectionStringForLog(), msg));
    }

    @Override
    public void rm(String... paths) {
        List<String> args = new ArrayList<>();
        args.add("rm");
        // -Rf removes folders recursively and does not fail on paths that are already missing.
        args.add("-Rf");
        args.addAll(Arrays.asList(paths));
        exec(args.toArray(new String[0]));
    }

    @Override
    public void setExecutable(String file) {
        exec("chmod", "+x", path(file).toString());
    }


    @Override
    public void mkParentDirs(String file) {
        NPath parent = path(file).parent();
        // Nothing is created for a path with no parent or whose parent is the root.
        if (parent != null && !parent.isRoot()) {
            mkdirs(parent.toString());
        }
    }

    @Override
    public boolean isWindow() {
        try {
            // The host counts as Windows if 'cmd /c ver' succeeds, and as not Windows on any
            // failure.
            execRawAsStr("cmd /c ver");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isDirectory(String file) {
        String s = "";
        try {
            // Searches the stat output for the word 'directory'. A failed call leaves s empty,
            // which gives false.
            s = execRawAsStr("stat " + path(file));
        } catch (Exception e) {

        }
        return s != null && s.contains("directory");
    }

    @Override
    public boolean isRegularFile(String file) {
        String s = "";
        try {
            // Same approach as isDirectory, looking instead for the text 'regular file'.
            s = execRawAsStr("stat " + path(file));
        } catch (Exception e) {

        }
        return s != null && s.contains("regular file");
    }

    @Override
    public void writeString(String file, String content) {
        mkParentDirs(file);
        String fileName = NPath.of(file).name();
        // The content is written locally to a temp file named like the target, sent through the
        // general upload path, and then removed.
        NPath tempFile = NPath.ofTempFile(fileName);
        tempFile.writeString(content);
        upload(tempFile.toString(),file);
        tempFile.deleteTree();
    }

    @Override
    public boolean isPosix() {
        String s = "";
        try {
            // The host counts as POSIX when 'stat /' succeeds and its output mentions 'directory'.
            s = execRawAsStr("stat /");
        } catch (Exception e) {

        }
        return s != null && s.contains("directory");
    }

    /**
     * Also stores the value as RNSH_USER, the key getUser reads when the field is null;
     * setPassword and setHost do the same with their own keys.
     */
    public void setUser(String user) {
        this.user = user;
        NOps.of().set("RNSH_USER", user);
    }

    public void setPassword(String password) {
        this.password = password;
        NOps.of().set("RNSH_PASSWORD", password);
    }

    public RnshBox setHost(String host) {
        this.host = host;
        NOps.of().set("RNSH_HOST", host);
        return this;
    }

    private NConnectionString nConnectionString() {
        // Example: contextPath ' /api ' strips to '/api' and becomes the query context=/api, while
        // '/' or a blank value adds no query. The host falls back to localhost and the path is
        // always '/'.
        String cp = NStringUtils.stripToNull(contextPath);
        if (cp != null && cp.equals("/")) {
            cp = null;
        }
        return NConnectionStringBuilder.of()
                .host(NStringUtils.firstNonBlankStripped(getHost(), "localhost"))
                .userName(getUser())
                .password(getPassword())
                .protocol(tls ? "rnsh-https" : "rnsh-http")
                .port(NStringUtils.firstNonBlankStripped(port, "8899"))
                .queryMap(cp == null ? null : NMapBuilder.ofLinked().put("context", Arrays.asList(cp)).build())
                .path("/")
                .build();
    }

    // connection string without the password, safe to write to logs
    private NConnectionString nConnectionStringForLog() {
        return nConnectionString().builder().password(null).build();
    }

    private NPath remotePath(String file) {
        // Reuses the full connection string, password included, replaces its path with the
        // resolved file, and wraps the text in an NPath so copyFrom can reach the remote side.
        return NPath.of(nConnectionString().builder().path(NOps.of().resolve(file)).build().toString());
    }

}
