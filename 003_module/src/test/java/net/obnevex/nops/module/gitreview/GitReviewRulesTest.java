/*
 * Checks the git review module against a fresh temporary folder per test: review records and the
 * auto-review rules of CodeReviewManager, the per-user HTML report, navigation between commented
 * changes, change extraction and metrics from small JGit repositories, author parsing, request
 * configuration from a command line, DateMode labels, and the GitHub provider against a local HTTP
 * server. The synonym configuration behind NopsGitConf.of() is shared state, so init empties it
 * and leaves alice as the only active user before each test. Several expectations below depend on
 * that, such as Alice Smith's changes counting as already reviewed.
 */
package net.obnevex.nops.module.gitreview;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;
import net.obnevex.nops.NOps;
import net.obnevex.nops.module.git.NopsGitConf;
import net.obnevex.nops.module.git.Synonym;
import net.obnevex.nops.module.git.Synonyms;
import net.obnevex.nops.module.gitreview.autoreview.AutoReviewRule;
import net.obnevex.nops.module.gitreview.autoreview.EmptyAutoReviewRule;
import net.obnevex.nops.module.gitreview.autoreview.JavaCommonAutoReviewRule;
import net.obnevex.nops.module.gitreview.autoreview.MeAutoReviewRule;
import net.obnevex.nops.module.gitreview.git.GitMetricsRequest;
import net.obnevex.nops.module.gitreview.git.NGitMetricsService;
import net.obnevex.nops.module.gitreview.git.SimpleNameFilter;
import net.obnevex.nops.module.gitreview.impl.GitChangeExtractor;
import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.DateMode;
import net.obnevex.nops.module.gitreview.model.DatesStats;
import net.obnevex.nops.module.gitreview.model.QualityTag;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;
import net.obnevex.nops.module.gitreview.model.ReviewStatus;
import net.obnevex.nops.module.gitreview.report.GitReviewHtmlReporter;
import net.obnevex.nops.module.gitreview.util.GitFolderUtils;
import net.obnevex.nops.module.gitreview.util.GithubScmProvider;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.io.NPath;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class GitReviewRulesTest {
    @TempDir
    Path tmp;
    /**
     * Rebuilt by init for each test, rooted at tmp/review; its project name "p" becomes a folder
     * of the report path, as in reviews/reports/p/users.
     */
    CodeReviewManager manager;

    @BeforeEach
    void init() {
        // Cleared and refilled rather than replaced, because the synonyms are global configuration
        // that other code reads through NopsGitConf.of().
        Synonyms synonyms = NopsGitConf.of().getGitUserSynonyms();
        synonyms.clear();
        synonyms.addSynonym(Synonym.of("alice", "Alice Smith", "alice@example.com").get());
        NopsGitConf.of().getActiveGitUserSynonyms().clear();
        NopsGitConf.of().getActiveGitUserSynonyms().add("alice");
        manager = new CodeReviewManager(NPath.of(tmp.resolve("review").toString()), synonyms, "p");
    }

    /**
     * Builds a change whose commit and change hashes are the same string; every added line gets
     * line number 10, which keeps addedLineNumbers as long as addedLines.
     */
    static NOpsGitChange change(String hash, String file, String author, String... lines) {
        NOpsGitChange c = new NOpsGitChange();
        c.commitHash = c.changeHash = hash;
        c.filePath = file;
        c.authorName = author;
        c.addedLines = Arrays.asList(lines);
        c.addedLineNumbers = Arrays.asList(lines).stream().map(x -> 10).toList();
        return c;
    }

    ReviewStatus status(NOpsGitChange c) {
        return manager.loadCommitReviewResult(c).currentReviewRecord.status;
    }

    @Test
    void reviewRecordsReuseSameContentAndApplyRules() throws Exception {
        NOpsGitChange first = change("c1", "A.java", "John Doe", "int a = f();");
        // A change never seen before loads as PENDING.
        ReviewRecord r = manager.loadCommitReviewResult(first).currentReviewRecord;
        assertEquals(ReviewStatus.PENDING, r.status);
        r.status = ReviewStatus.REVIEWED;
        r.addReview("why f", QualityTag.TECH_DEBT_ADDED);
        manager.saveReview(r, first);

        // Different hash (c2) but the same file, author and added line: the record saved for c1
        // comes back, note included.
        ReviewRecord same = manager.loadCommitReviewResult(change("c2", "A.java", "John Doe", "int a = f();")).currentReviewRecord;
        assertEquals(ReviewStatus.REVIEWED, same.status);
        assertEquals("why f", same.reviews.get(0).comment);
        // Only the line content differs from c1, and that is enough to get a new PENDING record.
        assertEquals(ReviewStatus.PENDING, status(change("c3", "A.java", "John Doe", "int a = g();")));
        // Reviewed without any save: an import and a closing brace are lines the auto-review rules
        // pass.
        assertEquals(ReviewStatus.REVIEWED, status(change("c4", "B.java", "John Doe", "import java.util.List;", "}")));
        // Alice Smith is the active user set in init, so her change counts as her own and is
        // reviewed.
        assertEquals(ReviewStatus.REVIEWED, status(change("c5", "C.java", "Alice Smith", "int b = g();")));

        // The stats list alice under her synonym id and John Doe under his raw name, since he has
        // no synonym.
        manager.saveDetailedStats(List.of(first, change("c5", "C.java", "Alice Smith", "x")));
        String stats = Files.readString(tmp.resolve("review/review-stats.tson"));
        assertTrue(stats.contains("alice") && stats.contains("John Doe"), stats);
    }

    @Test
    void reportPageOfAUserHoldsTheNotesOfHisSynonyms() throws Exception {
        NOpsGitChange c = change("c1", "A.java", "Alice Smith", "int a = f();");
        ReviewRecord r = manager.loadCommitReviewResult(c).currentReviewRecord;
        r.addReview("why f", QualityTag.TECH_DEBT_ADDED);
        manager.saveReview(r, c);
        new GitReviewHtmlReporter(manager, List.of(c)).generateReport(manager.getReviewReportsFolder());
        // The page is named after the synonym id alice, not the author name Alice Smith, yet it
        // holds her note.
        assertTrue(Files.readString(tmp.resolve("review/reports/p/users/alice.html")).contains("why f"));
    }

    static boolean auto(AutoReviewRule rule, String author, String... lines) {
        ReviewRecord r = new ReviewRecord();
        NOpsGitChange c = change("h", "A.java", author, lines);
        c.authorEmail = author + "@example.com";
        rule.applyReview(c, r);
        return r.status == ReviewStatus.REVIEWED && r.autoReviewApplied;
    }

    @Test
    void autoReviewRulesSkipOnlyTrivialOrOwnChanges() {
        // Every line is a package, import, blank, brace, comment, annotation or doc line; a single
        // "return 1;" in the next case is enough to keep the change pending.
        assertTrue(auto(new JavaCommonAutoReviewRule(), "x", "package a;", "import b.C;", "", "  }", "// note", "@Override", " * doc"));
        assertFalse(auto(new JavaCommonAutoReviewRule(), "x", "import b.C;", "return 1;"));
        // Only blank or whitespace lines pass the empty rule; a "}" does not.
        assertTrue(auto(new EmptyAutoReviewRule(), "x", "", "  "));
        assertFalse(auto(new EmptyAutoReviewRule(), "x", "", "}"));
        // The own-change rule matches the active user by display name and by id; John Doe has no
        // synonym and does not match.
        assertTrue(auto(new MeAutoReviewRule(), "Alice Smith", "int a;"));
        assertTrue(auto(new MeAutoReviewRule(), "alice", "int a;"));
        assertFalse(auto(new MeAutoReviewRule(), "John Doe", "int a;"));
    }

    @Test
    void commentNavigationGoesToCommentedChanges() {
        // Notes go on indexes 0 and 2, so index 1 must be skipped in both directions.
        List<NOpsGitChange> changes = List.of(change("a", "A.java", "x", "1"), change("b", "B.java", "x", "2"), change("c", "C.java", "x", "3"));
        for (NOpsGitChange c : List.of(changes.get(0), changes.get(2))) {
            ReviewRecord r = manager.loadCommitReviewResult(c).currentReviewRecord;
            r.addReview("look", QualityTag.MISSING_TEST);
            manager.saveReview(r, c);
        }
        // From 0 the next commented change is 2, from 2 the previous is 0, and from the last index
        // there is no next, which gives -1.
        assertEquals(2, manager.findNextCommentedIndex(0, changes));
        assertEquals(0, manager.findPreviousCommentedIndex(2, changes));
        assertEquals(-1, manager.findNextCommentedIndex(2, changes));
    }

    @Test
    void extractChangesClosesTheRepository() throws Exception {
        Path repo = tmp.resolve("repo");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            for (String v : new String[]{"class A {}\n", "class A { int a; }\n"}) {
                Files.writeString(repo.resolve("A.java"), v);
                git.add().addFilepattern("A.java").call();
                git.commit().setMessage("a").call();
            }
            // gc packs the objects into pack files, the kind of file a repository left open keeps
            // a handle on.
            git.gc().call();
        }
        // With null filters, the two commits yield one change.
        assertEquals(1, GitChangeExtractor.extractChanges(NPath.of(repo.toString()), null, null, null).size());
        // Linux only: /proc/self/fd lists this process's open descriptors, so a link into repo
        // means a file was left open; links that fail to resolve are counted as not matching.
        try (var fds = Files.list(Path.of("/proc/self/fd"))) {
            assertFalse(fds.anyMatch(x -> { try { return Files.readSymbolicLink(x).startsWith(repo); } catch (Exception e) { return false; } }));
        }
    }

    @Test
    void metricsUseTheRequestSynonymsAndKeepEachDateMode() throws Exception {
        // With jdoe in the first set, "ann" is rejected; with jdoe in the second set, "ann" is
        // accepted.
        assertFalse(new SimpleNameFilter(Set.of("jdoe"), null, null).test("ann"));
        assertTrue(new SimpleNameFilter(null, Set.of("jdoe"), null).test("ann"));
        Path repo = tmp.resolve("repo");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            Files.writeString(repo.resolve("A.java"), "class A {}\n");
            git.add().addFilepattern("A.java").call();
            // A fixed UTC date, so the month label is always 2025-Feb, whatever the local zone.
            PersonIdent who = new PersonIdent("John Doe", "jdoe@example.com", Instant.parse("2025-02-10T10:00:00Z"), ZoneOffset.UTC);
            git.commit().setAuthor(who).setCommitter(who).setMessage("a").call();
        }
        Synonyms synonyms = new Synonyms();
        // The synonyms come from the request, not from NopsGitConf, and they name the by-user
        // folder jdoe.
        synonyms.addSynonym(Synonym.of("jdoe", "John Doe").get());
        Path out = tmp.resolve("out");
        // MONTH and ALL each write their own data file, named with the prefix t and the mode.
        new NGitMetricsService().run(new GitMetricsRequest().setRepositories(new String[]{repo.toString()})
                .setSynonyms(synonyms).setOutputFolder(out.toString()).setOutputFilePrefix("t").setGroupBy(DateMode.MONTH, DateMode.ALL));
        assertTrue(Files.readString(out.resolve("all/data/t-month-data.tson")).contains("2025-Feb"));
        assertTrue(Files.exists(out.resolve("all/data/t-all-data.tson")));
        assertTrue(Files.exists(out.resolve("by-user/jdoe/data/t-jdoe-all-data.tson")));
        try {
            // Without an output folder or prefix, output goes to _git_stat_png in the working
            // directory, with unprefixed file names and no folder named "null"; the finally block
            // removes both, because they lie outside tmp.
            new NGitMetricsService().run(new GitMetricsRequest().setRepositories(new String[]{repo.toString()}).setGroupBy(DateMode.ALL));
            assertTrue(Files.exists(Path.of("_git_stat_png/all/data/all-data.tson")) && !Files.exists(Path.of("null")));
        } finally {
            NPath.of("_git_stat_png").deleteTree();
            NPath.of("null").deleteTree();
        }
    }

    @Test
    void gitLogStatsKeepAnAuthorNameWithAComma() throws Exception {
        Path repo = tmp.resolve("repo");
        try (Git git = Git.init().setDirectory(repo.toFile()).call()) {
            Files.writeString(repo.resolve("A.java"), "class A {}\n");
            git.add().addFilepattern("A.java").call();
            // The comma in the name must not split the author into two users.
            PersonIdent who = new PersonIdent("Doe, Jane", "jane@example.com");
            git.commit().setAuthor(who).setCommitter(who).setMessage("a").call();
        }
        assertEquals(Set.of("Doe, Jane"), GitFolderUtils.fetchInfo(null, null, null, NPath.of(repo.toString())).findUsers());
    }

    @Test
    void metricsRequestReadsSynonymsAndTheLastRepository() {
        GitMetricsRequest r = new GitMetricsRequest();
        // --add-repository starts a repository that the following --owner, --repo and --host fill;
        // its branch defaults to master.
        r.configure(NCmdLine.of("--synonyms=jdoe,John Doe", "--add-repository", "--owner=o", "--repo=r", "--host=github"));
        assertEquals(Set.of("jdoe", "John Doe"), r.getSynonyms().findAll("jdoe"));
        assertEquals("master", r.getRepositories().get(0).getBranch());
        assertEquals(Set.of("a", "b"), new GitMetricsRequest().addSynonym(Synonym.of("a", "b").get()).getSynonyms().findAll("a"));
    }

    @Test
    void dateModeExpandListsTheLabelsOfStringOfInOrder() {
        assertEquals(0, DateMode.ALL.compare("all", "all"));
        for (DateMode m : DateMode.values()) {
            // from a Monday in late December, over years with a week 53 (ISO 2020, US 2022)
            List<String> labels = Stream.iterate(LocalDate.parse("2019-12-23"), d -> d.plusDays(1)).limit(1200).map(m::stringOf).distinct().toList();
            // expand from the first label to the last must give back every label in between, in
            // order, and sorting with compare must not move any of them.
            assertEquals(labels, m.expand(labels.get(0), labels.get(labels.size() - 1)), m.name());
            assertEquals(labels, labels.stream().sorted(m::compare).toList(), m.name());
        }
    }

    @Test
    void githubProviderReadsCommitsFromTheRestApi() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building
        // GITHUB_API_URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-slot array, so the handler lambda can hand back the query and the Authorization
        // header.
        String[] query = new String[1];
        server.createContext("/repos/owner/repo/commits", x -> {
            query[0] = x.getRequestURI().getQuery() + " " + x.getRequestHeaders().getFirst("Authorization");
            // Three commits: two by Ann, the second with two parents and so a merge, and one by
            // Bob.
            byte[] body = ("[" + item("Ann", "2025-02-10T10:00:00Z", 1) + "," + item("Ann", "2025-02-10T11:00:00Z", 2) + ","
                    + item("Bob", "2025-02-11T10:00:00Z", 1) + "]").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            RepositoryModel model = new RepositoryModel().setOwner("owner").setRepository("repo").setToken("tok").setWithApi(true).setGitHost("github");
            DatesStats stats = new NOps().set("GITHUB_API_URL", "http://127.0.0.1:" + server.getAddress().getPort())
                    .callWith(() -> new GithubScmProvider().fetchInfo(null, null, model, "Ann"::equals));
            assertTrue(query[0].contains("per_page=100") && query[0].endsWith("Bearer tok"), query[0]);
            assertEquals(1, stats.dates().size());
            assertEquals(2, stats.dates().get(0).getUserStats().get(0).getCommitsCount());
            assertEquals(1, stats.dates().get(0).getUserStats().get(0).getMergesCount());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Writes parents - 1 entries that each end in a comma, then a last one, so parents = 2 gives
     * two parent objects.
     */
    static String item(String name, String date, int parents) {
        return "{\"sha\":\"s\",\"commit\":{\"author\":{\"name\":\"" + name + "\",\"email\":\"e\",\"date\":\"" + date + "\"}},\"parents\":["
                + "{\"sha\":\"p\"},".repeat(parents - 1) + "{\"sha\":\"p\"}]}";
    }
}
