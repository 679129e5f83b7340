/*
 * runs the git-review jobs through NOpsRun against three small git repositories made in a
 * temporary folder, and checks the files they write under its review folder. init builds the
 * repositories and a configuration that maps projects, users and output folders; each test then
 * calls program.run with a job and its options. Tests that open the review dialog go through
 * runWithUser, which runs the job on the test thread while a pool thread plays the user. That
 * thread polls with waitFor for dialogs, labels and buttons, and clicks or edits them on the Swing
 * event thread. Those tests are skipped without a display and time out after 120 seconds.
 */
package net.obnevex.nops.module.gitreview;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.obnevex.nops.NOpsRun;
import net.obnevex.nops.module.gitreview.model.ReviewItem;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;
import net.obnevex.nops.module.gitreview.repo.ReviewRecordRepo;
import net.obnevex.nops.module.gitreview.ui.UIHelper;
import net.obnevex.nuts.io.NPath;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * the git-review jobs run as the program runs them, on repositories made for the test;
 * the review dialog (which needs a display) is driven from a background thread
 */
class GitReviewOpsetTest {
    /**
     * the period used by the review tests; every commit made by makeRepo, from 2025-01-05 to
     * 2025-03-20, falls inside it.
     */
    static final String[] DATES = {"--from-date=2025-01-01", "--to-date=2025-06-30"};
    /**
     * JUnit makes a fresh folder for each test, so repositories, configuration and review output
     * never carry over between tests.
     */
    @TempDir
    Path tmp;
    NOpsRun program;

    /**
     * two repositories lie under work, named after the alpha and beta projects whose folder is
     * tmp/work; the third lies under the HOME given in the config below.
     */
    @BeforeEach
    void init() throws Exception {
        for (String name : new String[]{"work/alpha", "work/beta", "home/wprojects/acme/digiclaim-all/acme-lib-commons"}) {
            makeRepo(tmp.resolve(name));
        }
        program = new NOpsRun(tmp.resolve("conf"));
        // CODE_REVIEW_DIRECTORY sends all output to tmp/review, the folder read() reads from;
        // gitUserSynonyms joins each user's name and email under one short name, with alice marked
        // @active.
        Files.writeString(tmp.resolve("conf/nops.tson"), "projects{ github(\"owner/alpha\", \"" + tmp + "/work\") github(\"owner/beta\", \"" + tmp + "/work\") }\n"
                + "env{ CODE_REVIEW_DIRECTORY:\"" + tmp + "/review\", HOME:\"" + tmp + "/home\" }\n"
                + "gitUserSynonyms{ @active \"alice,Alice Smith;alice@example.com\" \"jdoe,John Doe;jdoe@example.com\" }");
    }

    /** jdoe adds lines to A.java twice, alice adds B.java, after a first commit */
    static void makeRepo(Path dir) throws Exception {
        // every repository gets the same four commits on branch main; only the trailing comment in
        // the first one, which holds the folder name, differs between them.
        try (Git git = Git.init().setDirectory(dir.toFile()).setInitialBranch("main").call()) {
            commit(git, "John Doe", "2025-01-05", "A.java", "package a;\npublic class A {\n}\n// " + dir.getFileName() + "\n");
            commit(git, "John Doe", "2025-02-10", "A.java", "package a;\npublic class A {\n    int x = 1;\n    void f() { }\n}\n");
            commit(git, "Alice Smith", "2025-02-12", "B.java", "package a;\npublic class B {\n    int y;\n}\n");
            commit(git, "John Doe", "2025-03-20", "A.java", "package a;\npublic class A {\n    int x = 1;\n    void f() { }\n    int g() { return x; }\n}\n");
        }
    }

    static void commit(Git git, String author, String date, String file, String content) throws Exception {
        Files.writeString(git.getRepository().getWorkTree().toPath().resolve(file), content);
        git.add().addFilepattern(file).call();
        PersonIdent who = new PersonIdent(author, author.split(" ")[0].toLowerCase() + "@example.com",
                LocalDate.parse(date).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault());
        git.commit().setAuthor(who).setCommitter(who).setMessage(file).call();
    }

    /**
     * paths are relative to tmp/review, the CODE_REVIEW_DIRECTORY of the config.
     */
    String read(String path) throws Exception {
        return Files.readString(tmp.resolve("review").resolve(path));
    }

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void reviewGitShowsOneDialogPerProject() throws Exception {
        // the review dialog needs a display, so the test is skipped on a headless machine.
        assumeFalse(GraphicsEnvironment.isHeadless());
        runWithUser(() -> {
            JDialog d = dialog("Code Review :: alpha");
            // position reads the "n / m" counter label; alpha is expected to open on the first of
            // two changes.
            waitFor(() -> position(d).equals("1 / 2"));
            JComboBox<?> tags = find(d, JComboBox.class);
            JTextArea comment = find(d, JTextArea.class);
            JList<?> notes = find(d, JList.class);
            // the two notes are added and the second one selected in one event-thread task, as
            // Swing components must be changed on that thread.
            SwingUtilities.invokeAndWait(() -> {
                tags.setSelectedItem("Missing Test");
                comment.setText("add a test");
                button(d, "Add").doClick();
                tags.setSelectedItem("Bug / Crash Risk");
                comment.setText("x should be final");
                button(d, "Add").doClick();
                notes.setSelectedIndex(1);
            });
            // Edit opens an "Input" dialog whose text field replaces the selected note.
            click(d, "Edit");
            JDialog edit = dialog("Input");
            SwingUtilities.invokeAndWait(() -> find(edit, JTextField.class).setText("x must be final"));
            click(edit, "OK");
            // the edit has landed once the second note ends with the new text; deleting the first
            // note then leaves only the edited one.
            waitFor(() -> notes.getModel().getElementAt(1).toString().endsWith("x must be final"));
            SwingUtilities.invokeAndWait(() -> notes.setSelectedIndex(0));
            click(d, "Delete");
            waitFor(() -> notes.getModel().getSize() == 1);
            // validating change 1 moves the dialog on to change 2.
            click(d, "Validate");
            waitFor(() -> position(d).equals("2 / 2"));
            // each pair is a button and the position expected after it; since only change 1 now
            // has a note and only change 2 is still pending, "Comment >" stays on 1 and "<
            // Pending" stays on 2.
            for (String[] nav : new String[][]{{"< Comment", "1"}, {"Skip >", "2"}, {"<<", "1"}, {">>", "2"}, {"<", "1"}, {"Comment >", "1"}, {"Pending >", "2"}, {"< Pending", "2"}}) {
                click(d, nav[0]);
                waitFor(() -> position(d).equals(nav[1] + " / 2"));
            }
            // Report ends with a "Success" message; closing alpha brings up the beta dialog, where
            // Stop is pressed.
            click(d, "Save");
            click(d, "Report");
            click(dialog("Success"), "OK");
            click(d, "Close");
            click(dialog("Code Review :: beta"), "Stop");
        }, "git-review", "review-git", "--projects=alpha,beta", "--devs=jdoe", DATES[0], DATES[1]);
        // output goes under the main session and the --from-date; four record files are expected
        // in its commit folder.
        String folder = "main/git-stats/2025-01-01/git-code-review/";
        String[] records = tmp.resolve("review").resolve(folder + "commit").toFile().list();
        assertEquals(4, records.length, Arrays.toString(records));
        // reads each record, wrapping the checked exception so the lambda fits the stream, and
        // keeps the first one marked REVIEWED, or "" when none is.
        String reviewed = Arrays.stream(records).map(x -> { try { return read(folder + "commit/" + x); } catch (Exception e) { throw new IllegalStateException(e); } })
                .filter(x -> x.contains("REVIEWED")).findFirst().orElse("");
        // the reviewed record keeps the edited note, not the deleted one, and holds the code line
        // of the change.
        assertTrue(reviewed.contains("x must be final") && !reviewed.contains("add a test") && reviewed.contains("int x = 1;"), reviewed);
        assertTrue(read(folder + "reports/alpha/index.html").contains("x must be final"));
        assertTrue(Files.exists(tmp.resolve("review").resolve(folder + "reports/alpha/users/jdoe.html")));
        assertTrue(Files.exists(tmp.resolve("review").resolve(folder + "reports/alpha/projects/A.java.html")));
        assertTrue(read(folder + "review-stats.tson").contains("jdoe"));
    }

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void savesAndReviewsAProject() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        // review.tson is made first with an empty object; save-review-git-project then writes the
        // given options into it, devs among them.
        Files.writeString(Files.createDirectories(tmp.resolve("p")).resolve("review.tson"), "{}");
        program.run("git-review", "save-review-git-project", "--folder=" + tmp + "/p", "--projects=beta", "--devs=alice", "--session-name=s2", DATES[0], DATES[1]);
        assertTrue(Files.readString(tmp.resolve("p/review.tson")).contains("devs: \"alice\""));
        // review-git-project reads its options back from that folder, so it needs none besides
        // --folder.
        runWithUser(() -> click(dialog("Code Review :: beta"), "Stop"), "git-review", "review-git-project", "--folder=" + tmp + "/p");
        // alice is the @active user: her change needs no review
        String stats = read("s2/git-stats/2025-01-01/git-code-review/review-stats.tson");
        assertTrue(stats.contains("alice") && stats.contains("reviewed: 1") && !stats.contains("jdoe"), stats);
    }

    /**
     * needs no display: records are written straight through ReviewRecordRepo under two sessions
     * of the same date, acme and main, and merge-folders is expected to merge acme into main.
     */
    @Test
    void mergesFolders() {
        NPath root = NPath.of(tmp.resolve("review").toString());
        ReviewRecordRepo from = new ReviewRecordRepo(root.resolve("acme/git-stats/2025-01-01/git-code-review"));
        ReviewRecordRepo to = new ReviewRecordRepo(root.resolve("main/git-stats/2025-01-01/git-code-review"));
        from.saveCommitReview(record("h1", "from acme"));
        from.saveCommitReview(record("h2", "only in acme"));
        to.saveCommitReview(record("h1", "in main"));
        program.run("git-review", "merge-folders");
        // h1 exists in both, so main ends with both reviews; h2 exists only in acme and is copied
        // over.
        assertEquals(2, to.loadCommitReview("h1").reviews.size());
        assertEquals("only in acme", to.loadCommitReview("h2").reviews.get(0).comment);
    }

    /**
     * a one-line record whose commit and change hash are both the given hash, with a single
     * MISSING_TEST note.
     */
    static ReviewRecord record(String hash, String comment) {
        ReviewRecord r = new ReviewRecord();
        r.commitHash = r.changeHash = hash;
        r.filePath = "A.java";
        r.lineNumbers = Arrays.asList(1);
        r.codeLines = Arrays.asList(hash);
        r.reviews.add(new ReviewItem(net.obnevex.nops.module.gitreview.model.QualityTag.MISSING_TEST, comment));
        return r;
    }

    @Test
    void statGitWritesDataAndChartsPerDateMode() throws Exception {
        // each of the two date modes gets its own data file, both for all commits and for each
        // user.
        program.run("git-review", "stat-git", "--session-name=s", "--from-date=2025-01-01", "--date-modes=[\"MONTH\",\"ALL\"]");
        String out = "s/git-stats/2025-01-01/assets/git-metrics/";
        assertTrue(read(out + "all/data/cts-month-data.tson").contains("2025-Feb"));
        assertTrue(read(out + "all/data/cts-all-data.tson").contains("commitsCount: 3"));
        assertTrue(read(out + "by-user/jdoe/data/cts-jdoe-month-data.tson").contains("jdoe"));
        assertTrue(Files.size(tmp.resolve("review").resolve(out + "by-user/alice/images/cts-alice-all-commits.png")) > 0);
        // commits are filed under the synonym jdoe, never under a folder named after the raw
        // author name.
        assertFalse(Files.exists(tmp.resolve("review").resolve(out + "by-user/john-doe")));
    }

    @Test
    void statGitCountsOnlyTheGivenDev() throws Exception {
        program.run("git-review", "stat-git", "--session-name=s", "--from-date=2025-01-01", "--dev=jdoe", "--date-modes=[\"ALL\"]");
        String out = "s/git-stats/2025-01-01/assets/git-metrics/";
        // with --dev only jdoe's folder is made under by-user.
        assertEquals("[jdoe]", Arrays.toString(tmp.resolve("review").resolve(out + "by-user").toFile().list()));
        assertFalse(read(out + "all/data/cts-all-data.tson").contains("alice"));
    }

    @Test
    @Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void invalidateButtonsSetChangesBackToPending() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        runWithUser(() -> {
            JDialog d = dialog("Code Review :: beta");
            waitFor(() -> position(d).equals("1 / 2"));
            click(d, "Validate");
            waitFor(() -> position(d).equals("2 / 2"));
            click(d, "<<");
            // U+2611, a ballot box with a check, is the label shown on a validated change; going
            // back with << to change 1 shows it.
            waitFor(() -> Arrays.asList(labels(d)).contains("\u2611"));
            click(d, "Invalidate");
            // Invalidate puts change 1 back to pending, so the mark goes away.
            waitFor(() -> !Arrays.asList(labels(d)).contains("\u2611"));
            click(d, "Validate");
            waitFor(() -> position(d).equals("2 / 2"));
            // Validate on the last pending change, then Save on the last change: the buttons come back
            click(d, "Validate");
            waitFor(() -> Arrays.asList(labels(d)).contains("\u2611"));
            click(d, "Save");
            // queues a task through UIHelper.invokeOutOfUi from the event thread and blocks until
            // it has run, so Invalidate All is pressed only after that round trip.
            CompletableFuture<Void> saved = new CompletableFuture<>();
            SwingUtilities.invokeAndWait(() -> UIHelper.invokeOutOfUi(() -> saved.complete(null)));
            saved.get();
            // Invalidate All asks for confirmation, then reports it is done; the stats must then
            // count no reviewed change.
            click(d, "Invalidate All");
            click(dialog("Confirm Re-arm"), "Yes");
            click(dialog("Done"), "OK");
            click(d, "Close");
        }, "git-review", "review-git", "--projects=beta", "--devs=jdoe", DATES[0], DATES[1]);
        assertTrue(read("main/git-stats/2025-01-01/git-code-review/review-stats.tson").contains("reviewed: 0"));
    }

    @Test
    void createPdfLaysOutTheDocument() throws Exception {
        // the document is written as ntx sources, main.ntx including the pages folder plus a
        // styles file, and compiled to main.pdf, whose header starts with %PDF.
        program.run("git-review", "create-pdf", "--session-name=s", "--from-date=2025-01-01");
        String doc = "s/git-stats/2025-01-01/";
        assertTrue(read(doc + "main.ntx").contains("include(\"02-pages\")"));
        assertTrue(read(doc + "01-styles/001-styles.ntx").contains("classic"));
        assertTrue(read(doc + "main.pdf").startsWith("%PDF"));
    }

    // --- driving the dialog

    interface UserSteps {
        /**
         * like Runnable, but a step may throw any checked exception.
         */
        void run() throws Exception;
    }

    /** runs the program while the steps drive its dialogs from another thread; a failing step closes every window */
    void runWithUser(UserSteps steps, String... args) throws Exception {
        // the steps run on the common fork-join pool while program.run holds this thread; a
        // failing step disposes every window before its failure is rethrown.
        CompletableFuture<Void> user = CompletableFuture.runAsync(() -> {
            try {
                steps.run();
            } catch (Throwable e) {
                Arrays.stream(Window.getWindows()).forEach(Window::dispose);
                throw new IllegalStateException(e);
            }
        });
        program.run(args);
        // get rethrows a failing step wrapped in an ExecutionException, so it fails the test once
        // the run has returned.
        user.get();
    }

    /**
     * polls every 100 ms and fails after 20 seconds, well within the 120-second test timeout.
     */
    static void waitFor(BooleanSupplier c) {
        for (long end = System.currentTimeMillis() + 20000; !c.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static JDialog dialog(String title) {
        // a one-element array, as a lambda can only assign through an effectively final holder;
        // the first showing JDialog with exactly that title wins.
        JDialog[] found = new JDialog[1];
        waitFor(() -> (found[0] = (JDialog) Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())).findFirst().orElse(null)) != null);
        return found[0];
    }

    /**
     * searches depth-first in component order; returns null when nothing matches, including when
     * only a subclass from outside javax.swing does.
     */
    static <T> T find(Container c, Class<T> type) {
        for (Component x : c.getComponents()) {
            // the swing component itself, not the code pane that extends JTextArea
            T r = type.isInstance(x) && x.getClass().getName().startsWith("javax.swing") ? type.cast(x)
                    : x instanceof Container ? find((Container) x, type) : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    static AbstractButton button(Container c, String text) {
        for (Component x : c.getComponents()) {
            // a leading run of characters outside printable ASCII, followed by a space, is dropped
            // first, so a button drawn as an icon glyph plus "Validate" matches "Validate".
            if (x instanceof AbstractButton && ((AbstractButton) x).getText().replaceAll("^[^ -~]+ ", "").equals(text)) {
                return (AbstractButton) x;
            }
            AbstractButton r = x instanceof Container ? button((Container) x, text) : null;
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** clicks once the button is enabled and lies inside its parent, as a user sees it (checked on the event thread), without waiting for what it opens */
    static void click(Container c, String text) {
        // done ensures a single click: every poll posts another check, and the checks still queued
        // do nothing once it is set.
        AtomicBoolean done = new AtomicBoolean();
        waitFor(() -> {
            SwingUtilities.invokeLater(() -> {
                AbstractButton b = button(c, text);
                // the button must be found, enabled and wholly inside its parent's size, so one
                // not yet laid out or pushed outside its parent is not clicked.
                if (b != null && b.isEnabled() && new java.awt.Rectangle(b.getParent().getSize()).contains(b.getBounds()) && !done.getAndSet(true)) {
                    b.doClick();
                }
            });
            // done may only turn true on a later poll, since the posted check runs after this
            // returns.
            return done.get();
        });
    }

    /**
     * the first label of the form "n / m", or "" while none is shown, so waitFor keeps polling.
     */
    static String position(Container c) {
        return Arrays.stream(labels(c)).filter(x -> x != null && x.matches("\\d+ / \\d+")).findFirst().orElse("");
    }

    /**
     * collects every JLabel text depth-first, nulls included, which position filters out.
     */
    static String[] labels(Container c) {
        return Arrays.stream(c.getComponents()).flatMap(x -> x instanceof JLabel ? java.util.stream.Stream.of(((JLabel) x).getText())
                : x instanceof Container ? Arrays.stream(labels((Container) x)) : java.util.stream.Stream.empty()).toArray(String[]::new);
    }
}
