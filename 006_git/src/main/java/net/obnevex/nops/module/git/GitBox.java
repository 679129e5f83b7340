/*
 * Drives the git command line through NExec for one working copy at a time, logging each step.
 * gitWorkspace is the shared state: clone, pullOrClone, pull and open set it, and fetch, pull(),
 * push, addFile, commit and status() fail through requireOpen until one of them has. Command
 * output is captured as text and reduced to a result with a clean flag. close forgets the
 * workspace and deletes it only when it was a temporary folder, made because no target folder was
 * given.
 */
package net.obnevex.nops.module.git;

import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NExceptions;

public class GitBox implements NOpsBox {
    private String gitURL;
    private NPath gitWorkspace;
    private boolean doTrace = true;
    /**
     * True only when pullOrClone placed the workspace in a temp folder. open resets it, so close
     * does not delete a folder that was passed to open.
     */
    private boolean tempWorkspace;

    public void close() {
        if (gitWorkspace != null) {
            if (tempWorkspace) {
                gitWorkspace.deleteTree();
            }
            gitWorkspace = null;
        }
        gitURL = null;
    }

    /**
     * Called first by each method that runs git inside the current workspace.
     */
    private void requireOpen() {
        NAssert.requireTrue(gitWorkspace != null, () -> NMsg.ofC("missing git repo. call clone(...) or open(...) first."));
    }

    public GitCommandResult clone(String gitURL, NPath folder) {
        return pullOrClone(gitURL, folder == null ? null : folder.toString(), false, true, false);
    }

    public GitCommandResult clone(String gitURL, String folder) {
        return pullOrClone(gitURL, folder, false, true, false);
    }

    public GitCommandResult pullOrClone(String gitURL, NPath folder) {
        return pullOrClone(gitURL, folder == null ? null : folder.toString(), false, true, true);
    }

    public GitCommandResult pullOrClone(String gitURL, String folder) {
        return pullOrClone(gitURL, folder, false, true, true);
    }

    public GitCommandResult pull(String gitURL, String folder) {
        return pullOrClone(gitURL, folder, false, false, true);
    }

    /**
     * clone allows creating the working copy and pull allows updating an existing one, and at
     * least one must be set. Every public caller here passes parent as false, so base is the
     * working-copy folder itself rather than its parent.
     */
    private GitCommandResult pullOrClone(String gitURL, String base, boolean parent, boolean clone, boolean pull) {
        if (!clone && !pull) {
            throw new IllegalArgumentException("Not a clone or pull");
        }
        this.gitURL = gitURL;
        String repoName = null;
        if (gitURL.endsWith(".git")) {
            int ls = gitURL.lastIndexOf('/');
            repoName = gitURL.substring(ls + 1, gitURL.length() - ".git".length());
        }
        if (repoName == null) {
            throw new IllegalArgumentException("invalid repo name");
        }
        tempWorkspace = NBlankable.isBlank(base);
        if (tempWorkspace) {
            gitWorkspace = NPath.ofTempFolder("git").resolve(repoName).normalize().toAbsolute();
        } else if (parent) {
            gitWorkspace = NPath.of(base).resolve(repoName).normalize().toAbsolute();
        } else {
            gitWorkspace = NPath.of(base).normalize().toAbsolute();
        }
        gitWorkspace = gitWorkspace.normalize().toAbsolute();
        // When the target folder is not named after the repository, its full path is passed to git
        // clone; otherwise git picks the default name inside the parent directory.
        boolean customFolder = !gitWorkspace.name().equals(repoName);
        // An existing folder must already be a git working copy. It is pulled when pull is
        // allowed, or else reported clean without running git. A plain folder is an error.
        if (gitWorkspace.isDirectory()) {
            if (gitWorkspace.resolve(".git").isDirectory()) {
                if (pull) {
                    return pull();
                }
                GitCommandResult r = new GitCommandResult();
                r.clean = true;
                r.text = "";
                return r;
            } else {
                throw new RuntimeException("invalid git folder " + gitWorkspace);
            }
        } else if (!clone) {
            throw new RuntimeException("missing git folder " + gitWorkspace);
        } else {
            // Only the parent is created, because git clone creates the target folder itself.
            gitWorkspace.mkParentDirs();
        }

        NLog.ofScoped(getClass()).log(NMsg.ofC("GIT clone %s to %s", NMsg.ofStyledPath(gitURL), gitWorkspace));

        NExec exec = NExec.of()
                .directory(gitWorkspace.parent())
                .command("git")
                .command("clone")
                .command(gitURL)
                .command(customFolder ? gitWorkspace.toString() : null);

        // grabbedAll runs the command and returns its captured output. Failures are read back
        // through resultException, logged together with that output, and then rethrown unchecked.
        String command = exec.grabbedAll();
        if (exec.resultException().isPresent()) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT clone %s : %s (%s)%n%s",
                    NMsg.ofStyledError("FAILED"),
                    gitWorkspace,
                    NMsg.ofStyledPath(gitURL),
                    command
            ).withThrowable(exec.resultException().get()));
            throw NExceptions.ofUncheckedException(exec.resultException().get());
        }
        // Clone results are always marked not clean, so the output of each successful clone is
        // logged.
        GitCommandResult r = parseCloneCommand(command);
        if (!r.clean) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT clone %s : %s (%s)",
                    NMsg.ofStyledError("dirty"),
                    gitWorkspace,
                    NMsg.ofStyledPath(gitURL)
            ));

            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT clone result : %s ", r.text));
        }
        return r;
    }

    public GitBox fetch() {
        requireOpen();
        NLog.ofScoped(getClass()).log(NMsg.ofC("GIT fetch %s to %s", NMsg.ofStyledPath(gitURL), gitWorkspace));
        NExec.of()
                .directory(gitWorkspace)
                .command("git")
                .command("fetch")
                .failFast(true)
                .run();
        return this;
    }

    /**
     * Adopts an existing directory without checking for .git and without setting gitURL, so later
     * log lines show whatever URL an earlier call left, or null.
     */
    public GitBox open(NPath gitWorkspace) {
        NAssert.requireNamedTrue(gitWorkspace.isDirectory(), "git workspace");
        gitWorkspace = gitWorkspace.normalize().toAbsolute();
        this.gitWorkspace = gitWorkspace;
        this.tempWorkspace = false;
        return this;
    }

    public GitCommandResult pull() {
        requireOpen();
        NLog.ofScoped(getClass()).log(NMsg.ofC("GIT pull %s to %s", NMsg.ofStyledPath(gitURL), gitWorkspace));
        NExec exec = NExec.of()
                .directory(gitWorkspace)
                .command("git")
                .command("pull");
        // The failure is checked only after the output is captured, so the log can include the
        // output along with the exception.
        String command = exec.grabbedAll();
        if (exec.resultException().isPresent()) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT pull %s : %s (%s)%n%s",
                    NMsg.ofStyledError("FAILED"),
                    gitWorkspace,
                    NMsg.ofStyledPath(gitURL),
                    command
            ).withThrowable(exec.resultException().get()));
            throw NExceptions.ofUncheckedException(exec.resultException().get());
        }

        // The result is clean only when the trimmed output is exactly "Already up to date."; any
        // pulled change counts as dirty, and its output is logged.
        GitCommandResult r = parsePullCommand(command);
        if (!r.clean) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT pull %s : %s (%s)",
                    NMsg.ofStyledError("dirty"),
                    gitWorkspace,
                    NMsg.ofStyledPath(gitURL)
            ));

            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT pull result : %s ", r.text));
        }
        return r;
    }

    public GitCommandResult push() {
        requireOpen();
        NLog.ofScoped(getClass()).log(NMsg.ofC("GIT push %s from %s", NMsg.ofStyledPath(gitURL), gitWorkspace));
        String command = NExec.of()
                .directory(gitWorkspace)
                .command("git")
                .command("push")
                .failFast(true)
                .grabbedAll();
        // Push results are always marked not clean, so push output is always logged.
        GitCommandResult r = parsePushCommand(command);
        if (!r.clean) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT push %s : %s (%s)",
                    NMsg.ofStyledError("dirty"),
                    gitWorkspace,
                    NMsg.ofStyledPath(gitURL)
            ));

            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT push result : %s ", r.text));
        }
        return r;
    }

    public GitBox addFile(String file) {
        requireOpen();
        NLog.ofScoped(getClass()).log(NMsg.ofC("GIT add %s to %s (%s)", file, gitWorkspace, NMsg.ofStyledPath(gitURL)));
        NExec.of()
                .directory(gitWorkspace)
                .command("git")
                .command("add")
                .command(file)
                .failFast(true)
                .run();
        return this;
    }

    public GitBox addAndCommitFile(String file, String message) {
        // Stages first, then commits. Both steps need an open workspace.
        addFile(file);
        commit(message);
        return this;
    }

    public GitBox commit(String message) {
        requireOpen();
        NLog.ofScoped(getClass()).log(NMsg.ofC("GIT commit %s (%s)", gitWorkspace,
                NMsg.ofStyledPath(gitURL)));
        NExec.of().directory(gitWorkspace)
                .command("git")
                .command("commit")
                .command("-m")
                .command(message)
                .failFast(true)
                .run();
        return this;
    }

    /**
     * A folder that is not a git working copy yields a result with clean false and the log message
     * as its text, without running git. Otherwise clone(...) finds the existing .git folder and,
     * since pull is off, only sets the workspace and URL before status() runs.
     */
    public GitStatusResult status(String gitURL, NPath folder) {
        if (!isValidGitRepositoryFolder(folder)) {
            NMsg msg = NMsg.ofC("GIT status %s : %s (%s)",
                    NMsg.ofStyledError("not found"),
                    folder,
                    NMsg.ofStyledPath(gitURL)
            );
            NLog.ofScoped(getClass()).log(msg);
            GitStatusResult rr = new GitStatusResult();
            rr.text = msg.toString();
            return rr;
        }
        clone(gitURL, folder);
        return status();
    }

    public GitStatusResult status() {
        requireOpen();
        NExec exec = NExec.of().directory(gitWorkspace)
                .command("git")
                .command("status")
                .failFast(true);
        String s = exec.grabbedAll();
        // Blank output triggers one more git status run with a 10-second sleep duration set on
        // NExec, and that second output is parsed whatever it holds.
        if (s.trim().isEmpty()) {
            exec = NExec.of().directory(gitWorkspace)
                    .command("git")
                    .command("status")
                    .sleepDuration(NDuration.ofSeconds(10))
                    .failFast(true)
            ;
            s = exec.grabbedAll();
            if (s.isEmpty() && exec.exitCode() == 0) {
            }
        }
        GitStatusResult r = parseStatusCommand(s);
        if (!r.clean) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT status %s : %s (%s)",
                    NMsg.ofStyledError("dirty"),
                    gitWorkspace,
                    NMsg.ofStyledPath(gitURL)
            ));

            NLog.ofScoped(getClass()).log(NMsg.ofC("GIT status result : %s ", r.text));
        }
        return r;
    }

    /**
     * Null-safe: returns true only for an existing directory that holds a .git directory.
     */
    public boolean isValidGitRepositoryFolder(NPath folder) {
        if (folder == null || !folder.exists() || !folder.isDirectory()) {
            return false;
        }
        if (!folder.resolve(".git").isDirectory()) {
            return false;
        }
        return true;
    }

    public static class GitStatusResult {
        boolean clean;
        String text;
        String branch;
    }

    public static class GitCommandResult {
        boolean clean;
        String text;

        public GitCommandResult() {
        }

        public GitCommandResult(boolean clean, String text) {
            this.clean = clean;
            this.text = text;
        }
    }

    private GitStatusResult parseStatusCommand(String command) {
        GitStatusResult r = new GitStatusResult();
        r.text = command;
        // Splits the output on newlines. The clean line is only accepted after an "On branch"
        // line, so output without one, such as a detached head, keeps clean false and branch null.
        // For example, "On branch main" followed by "nothing to commit, working tree clean" gives
        // branch main and clean true.
        for (String line : command.split("[\n]")) {
            line = line.trim();
            if (r.branch == null) {
                if (line.startsWith("On branch")) {
                    r.branch = line.substring("On branch".length()).trim();
                }
            } else {
                if (line.equals("nothing to commit, working tree clean")) {
                    r.clean = true;
                }
            }
        }
        return r;
    }

    private GitCommandResult parsePullCommand(String command) {
        return new GitCommandResult("Already up to date.".equals(command.trim()), command);
    }

    private GitCommandResult parsePushCommand(String command) {
        return new GitCommandResult(false, command);
    }

    private GitCommandResult parseCloneCommand(String command) {
        return new GitCommandResult(false, command);
    }
}
