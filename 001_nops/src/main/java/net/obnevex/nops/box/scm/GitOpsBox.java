package net.obnevex.nops.box.scm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nops.box.sys.SshBox;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;

/**
 * deployment files kept in a git repository: a remote file /a/b lives in the working copy at base/a/b.
 * download records the remote file in git (a commit), upload sends the repository's file to the remote (SshBox).
 */
public class GitOpsBox implements NOpsBox {
    private NPath workspace;
    private String base;
    private boolean committed;

    /** clones the repository into a new working copy */
    public void open(String url, String base) {
        close();
        workspace = NPath.ofTempFolder("gitops").resolve("wc");
        git("clone", NOps.of().resolve(url), workspace.toString());
        setBase(base);
    }

    /** pushes what was committed, then drops the working copy */
    public void close() {
        if (workspace != null) {
            if (committed) {
                git("-C", workspace.toString(), "push", "origin", "HEAD");
            }
            workspace.parent().deleteTree();
            workspace = null;
            committed = false;
        }
    }

    public void setBase(String base) {
        this.base = base;
    }

    /** copies the remote file into the working copy and commits it when it changed */
    public void downloadDeployment(String remotePath) {
        NPath file = file(remotePath);
        SshBox ssh = new SshBox();
        ssh.downloadFile(remotePath, file.toString());
        git("-C", workspace.toString(), "add", file.toString());
        if (!git("-C", workspace.toString(), "status", "--porcelain").isBlank()) {
            git("-C", workspace.toString(), "commit", "-m", "download " + ssh.getHost() + ":" + NOps.of().resolve(remotePath));
            committed = true;
        }
    }

    /** sends the repository's file to the remote path */
    public void uploadDeployment(String remotePath) {
        NPath file = file(remotePath);
        NAssert.requireTrue(file.isRegularFile(), () -> NMsg.ofC("not in the repository: %s", file));
        SshBox ssh = new SshBox();
        ssh.mkParentDirs(remotePath);
        ssh.upload(file.toString(), remotePath);
    }

    private NPath file(String remotePath) {
        NAssert.requireTrue(workspace != null, () -> NMsg.ofC("missing git repository: call open(...) first"));
        NPath dir = NBlankable.isBlank(base) ? workspace : workspace.resolve(NOps.of().resolve(base));
        return dir.resolve(NOps.of().resolve(remotePath).replaceFirst("^/+", ""));
    }

    private String git(String... args) {
        List<String> cmd = new ArrayList<>(List.of("git"));
        cmd.addAll(Arrays.asList(args));
        NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] %s", "gitops", String.join(" ", cmd)));
        return NExec.ofSystem(cmd.toArray(new String[0])).failFast().grabOut().run().grabbedOut();
    }
}
