/*
 * Runs the git commands of nops against local bare repositories. init rebuilds alpha and beta
 * under target/remotes, seeds each through a clone with one commit, and writes a conf listing
 * alpha (tagged lib), beta, and gamma, which has no repository, plus user synonyms. The tests run
 * commands through NOpsRun and check the working copies under tmp/work, the program's err text,
 * and the bare repositories' logs. They also check GitBox close and author matching.
 */
package net.obnevex.nops.module.git;

import java.nio.file.Files;
import java.nio.file.Path;

import net.obnevex.nops.NOpsRun;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GitOpsetTest {
    @TempDir
    Path tmp;
    NOpsRun program;
    Path remote;

    @BeforeEach
    void init() throws Exception {
        // github urls are rewritten by the tests' git configuration (see the pom) to target/remotes/
        remote = Path.of("target/remotes/owner").toAbsolutePath();
        // remote lies outside the TempDir, so it is wiped and recreated so that each test starts
        // from fresh bare repositories.
        NPath.of(remote.toString()).deleteTree().mkdirs();
        for (String name : new String[]{"alpha", "beta"}) {
            git(remote.toString(), "init", "-q", "--bare", name + ".git");
            git(tmp.toString(), "clone", "-q", "git@github.com:owner/" + name + ".git", "seed-" + name);
            Files.writeString(tmp.resolve("seed-" + name + "/A.java"), "class A {}\n");
            commitAndPush(tmp.resolve("seed-" + name));
        }
        program = new NOpsRun(tmp.resolve("conf"));
        // gamma is configured but never created as a bare repository, so pulling it must fail.
        Files.writeString(tmp.resolve("conf/nops.tson"), "projects{ github(\"owner/alpha\", \"" + tmp + "/work\", tag(\"lib\"))"
                + " github(\"owner/beta\", \"" + tmp + "/work\") github(\"owner/gamma\", \"" + tmp + "/work\") }\n"
                + "gitUserSynonyms{ @active \"jdoe,John Doe;jdoe@example.com\" \"ann,Ann Smith\" }");
    }

    static String git(String dir, String... args) {
        // The -c options give commits an identity without any global git configuration; failFast
        // throws on a non-zero exit, and the grabbed stdout is returned.
        return NExec.of("git", "-c", "user.name=t", "-c", "user.email=t@t").command(args).directory(NPath.of(dir)).failFast().grabOut().run().grabbedOut();
    }

    static void commitAndPush(Path wc) {
        git(wc.toString(), "add", ".");
        git(wc.toString(), "commit", "-q", "-m", "change");
        git(wc.toString(), "push", "-q", "origin", "HEAD");
    }

    @Test
    void listsGitProjects() {
        String out = program.run("git", "list-git-projects");
        assertTrue(out.contains("GITHUB alpha " + tmp + "/work/alpha"), out);
        assertTrue(out.contains("GITHUB gamma"), out);
    }

    @Test
    void pullsStatusesAndPushes() throws Exception {
        // @lib selects projects by tag, here alpha, and beta is named directly.
        program.run("git", "scm-pull", "--projects=@lib,beta");
        assertTrue(Files.exists(tmp.resolve("work/alpha/A.java")));
        Files.writeString(tmp.resolve("seed-alpha/B.java"), "class B {}\n");
        commitAndPush(tmp.resolve("seed-alpha"));
        program.run("git", "scm-pull", "--projects=alpha");
        assertTrue(Files.exists(tmp.resolve("work/alpha/B.java")));

        Files.writeString(tmp.resolve("work/beta/C.java"), "class C {}\n");
        program.run("git", "scm-status", "--projects=alpha,beta");
        // beta has an untracked C.java and is reported dirty; alpha has no local change.
        assertTrue(program.err.contains("dirty") && program.err.contains(tmp + "/work/beta"), program.err);
        assertFalse(program.err.contains("dirty : " + tmp + "/work/alpha"), program.err);

        commitAndPush(tmp.resolve("work/beta"));
        // Dropping the pushed commit and committing D makes the local branch diverge from the
        // remote, so the push must fail until a pull --rebase puts D on top.
        git(tmp.resolve("work/beta").toString(), "reset", "-q", "--hard", "HEAD~1");
        Files.writeString(tmp.resolve("work/beta/D.java"), "class D {}\n");
        git(tmp.resolve("work/beta").toString(), "add", ".");
        git(tmp.resolve("work/beta").toString(), "commit", "-q", "-m", "d");
        assertThrows(RuntimeException.class, () -> program.run("git", "scm-push", "--projects=beta"));
        git(tmp.resolve("work/beta").toString(), "pull", "-q", "--rebase");
        program.run("git", "scm-push", "--projects=beta");
        assertTrue(git(remote + "/beta.git", "log", "--format=%s").contains("d"));
    }

    @Test
    void closeKeepsTheUsersRepository() {
        GitBox git = new GitBox();
        // close must leave the cloned working copy in place, and the same holds for a repository
        // that was opened rather than cloned.
        git.clone("git@github.com:owner/alpha.git", tmp + "/mine");
        git.close();
        assertTrue(Files.exists(tmp.resolve("mine/A.java")));
        new GitBox().open(NPath.of(tmp + "/seed-beta")).close();
        assertTrue(Files.exists(tmp.resolve("seed-beta/A.java")));
    }

    @Test
    void reportsMissingRepositoriesAndUnknownProjects() {
        // gamma has no remote repository and delta is not configured; both throw, while alpha,
        // which this test never cloned, is only reported "not found".
        assertThrows(RuntimeException.class, () -> program.run("git", "scm-pull", "--projects=gamma"));
        assertThrows(RuntimeException.class, () -> program.run("git", "scm-status", "--projects=delta"));
        program.run("git", "scm-status", "--projects=alpha");
        assertTrue(program.err.contains("not found"), program.err);
    }

    @Test
    void groupsUserSynonymsFromConfig() {
        // A run without arguments loads conf/nops.tson, which fills the synonyms in NopsGitConf.
        program.run();
        Synonyms synonyms = NopsGitConf.of().getGitUserSynonyms();
        assertEquals("jdoe", synonyms.id("jdoe@example.com"));
        assertEquals("jdoe", synonyms.id("John Doe"));
        assertTrue(NopsGitConf.of().getActiveGitUserSynonyms().contains("jdoe"));
        synonyms.addSynonym("jdoe", "jd");
        assertTrue(synonyms.findAll("John Doe").contains("jd"));
        assertTrue(new AuthorMatcherFilter(new String[]{"jd"}).test("John Doe"));
        // The pattern splits on ",", ";" and "|", and "ann" then matches "ann smith"; a leading
        // "!" negates, and "^" anchors at the start, so "^doe*" misses John Doe.
        assertTrue(new AuthorMatcherFilter(new String[]{"x,ann;y|z"}).test("ann smith"));
        assertFalse(new AuthorMatcherFilter(new String[]{"!ann"}).test("Ann Smith"));
        assertTrue(new AuthorMatcherFilter(new String[]{"!ann"}).test("John Doe"));
        assertTrue(new AuthorMatcherFilter(new String[]{"^john*"}).test("John Doe"));
        assertFalse(new AuthorMatcherFilter(new String[]{"^doe*"}).test("John Doe"));
    }
}
