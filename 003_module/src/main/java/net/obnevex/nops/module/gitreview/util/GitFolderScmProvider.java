/*
 * Collects per-day, per-author commit statistics from a local git working copy through JGit.
 * fetchInfo opens the repository, fetches, picks the first local branch that exists among dev,
 * main and master (falling back to HEAD), and hands that log to collectStats. collectStats fills a
 * map keyed by commit date and then by author name, and fetchInfo turns it into DatesStats sorted
 * by date. Any failure along the way is rethrown as an unchecked exception.
 */
package net.obnevex.nops.module.gitreview.util;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.obnevex.nops.module.gitreview.JsonDalService;
import net.obnevex.nops.module.gitreview.api.ScmProvider;
import net.obnevex.nops.module.gitreview.model.DateMode;
import net.obnevex.nops.module.gitreview.model.DateStats;
import net.obnevex.nops.module.gitreview.model.DatesStats;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nops.module.gitreview.model.UserStats;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NStringUtils;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.Edit;
import org.eclipse.jgit.diff.EditList;
import org.eclipse.jgit.errors.CorruptObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.MissingObjectException;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.util.io.DisabledOutputStream;

public class GitFolderScmProvider implements ScmProvider {

    private JsonDalService jsonService = new JsonDalService();

    @Override
    public DatesStats fetchInfo(LocalDate from, LocalDate to, RepositoryModel repositoryModel, Predicate<String> usersFilter) {
        // The model's repository value is used here as a local filesystem path.
        NPath localPath = NPath.of(repositoryModel.getRepository());
        Map<LocalDate, Map<String, UserStats>> stats = new HashMap<>();
        Git git = null;
        try {
            File gitDir = localPath.resolve(".git").toFile().get();
            // A folder with no .git entry yields an empty result rather than an error.
            if (!gitDir.exists()) {
                return new DatesStats(DateMode.DATE, new ArrayList<>());
            }
            git = Git.open(localPath.toFile().get());

            // If the JGit fetch throws, a system git fetch runs in the same folder; with failFast,
            // a failure there propagates to the outer catch.
            try {
                git.fetch().call();
            } catch (Exception ex) {
                NExec.ofSystem("git", "fetch")
                        .directory(localPath)
                        .failFast(true)
                        .run();
            }

            Repository repo = git.getRepository();

            Iterable<RevCommit> revCommits = null;
            // Order of preference: dev, then main, then master. branchList lists local branches by
            // default, so remote-only branches do not count.
            String[] branches = new String[]{"dev", "main", "master"};
            String selectedBranch = null;
            List<String> existingBranches = new ArrayList<>();
            for (Ref ref : git.branchList().call()) {
                String name = Repository.shortenRefName(ref.getName());
                existingBranches.add(name);
            }
            for (int i = 0; i < branches.length; i++) {
                if (existingBranches.contains(branches[i])) {
                    revCommits = fetchLog(git, repo, branches[i]);
                    selectedBranch = branches[i];
                    break;
                }
            }
            // Used when no preferred branch exists or its log could not be read; the stats are
            // then tagged with HEAD.
            if (revCommits == null) {
                revCommits = fetchLog(git, repo, "HEAD");
                selectedBranch = "HEAD";
            }

            if (revCommits != null) {
                collectStats(localPath, git, repo, selectedBranch, from, to, usersFilter, revCommits, stats);
            } else {
                throw new IllegalStateException("unable to read the git log of " + localPath);
            }

        } catch (Exception e) {
            // Checked JGit and I/O exceptions become unchecked here.
            throw NExceptions.ofUncheckedException(e);
        } finally {
            if (git != null) {
                git.close();
            }
        }

        // The HashMap keys have no order, so dates are sorted ascending; LocalDate.toString gives
        // the yyyy-MM-dd form stored in each DateStats.
        List<LocalDate> sortedDates = new ArrayList<>(stats.keySet());
        Collections.sort(sortedDates);

        List<DateStats> dss = new ArrayList<>();
        for (LocalDate date : sortedDates) {
            DateStats ds=new DateStats();
            ds.setDate(date.toString());
            ds.getUserStats().addAll(stats.get(date).values());
            dss.add(ds);
        }
        return new DatesStats(DateMode.DATE, dss);
    }

    /**
     * Returns the log of the first branch whose log can be read, or null if none can.
     */
    private Iterable<RevCommit> fetchLogFirstBranch(Git git, Repository repo, String[] branches) {
        for (int i = 0; i < branches.length; i++) {
            Iterable<RevCommit> u = fetchLog(git, repo, branches[i]);
            if (u != null) {
                return u;
            }
        }
        return null;
    }

    /**
     * A null branch means HEAD. GitAPIException and IOException both map to null, which callers
     * treat as "no log".
     */
    private Iterable<RevCommit> fetchLog(Git git, Repository repo, String branch) {
        try {
            return git.log()
                    .add(repo.resolve(NStringUtils.firstNonNull(branch, "HEAD")))
                    .call();
        } catch (GitAPIException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Walks the commits, keeps those whose local date lies within from and to (a null bound means
     * no limit on that side) and whose author passes the filter, and adds their counts into stats.
     */
    private void collectStats(NPath localPath, Git git, Repository repo, String branch, LocalDate from, LocalDate to,
                              Predicate<String> usersFilter,
                              Iterable<RevCommit> commits,
                              Map<LocalDate, Map<String, UserStats>> stats) {
        // Compute stats
        try (DiffFormatter df = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
            df.setRepository(repo);
            for (RevCommit commit : commits) {
                // Commit time is in epoch seconds and is turned into a calendar day in the system
                // zone, so a commit near midnight is counted on that zone's day.
                LocalDate commitDate = Instant.ofEpochSecond(commit.getCommitTime())
                        .atZone(ZoneId.systemDefault()).toLocalDate();

                // Both bounds are inclusive: a commit dated exactly from passes because it is not
                // before from.
                if ((from == null) || !commitDate.isBefore(from)) {
                    if ((to == null) || !commitDate.isAfter(to)) {
                        String author = commit.getAuthorIdent().getName();
                        if (usersFilter != null) {
                            if (!usersFilter.test(author)) {
                                continue;
                            }
                        }
                        // The same author on the same day shares one UserStats, so several commits
                        // add into it.
                        Map<String, UserStats> userMap = stats.computeIfAbsent(commitDate, d -> new HashMap<>());
                        UserStats userStats = userMap.computeIfAbsent(author, k -> {
                            UserStats u = new UserStats();
                            u.setName(author);
                            return u;
                        });
                        // A commit with more than one parent counts as a merge; all others, root
                        // commits included, count as commits.
                        if (commit.getParentCount() > 1) {
                            userStats.setMergesCount(userStats.getMergesCount() + 1);
                        } else {
                            userStats.setCommitsCount(userStats.getCommitsCount() + 1);
                        }
                        // Tags the author's stats with the folder name and branch, for example
                        // "app#dev".
                        userStats.getRepos().add(localPath.name() + "#" + branch);

                        // Root commits add no file or line counts. Other commits are diffed only
                        // against their first parent, so a merge is measured against that side.
                        if (commit.getParentCount() > 0) {
                            RevCommit parent = commit.getParent(0);
                            CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
                            CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
                            try (ObjectReader reader = repo.newObjectReader()) {
                                oldTreeIter.reset(reader, parent.getTree());
                                newTreeIter.reset(reader, commit.getTree());

                                // DiffFormatter writes to DisabledOutputStream, so it only
                                // computes entries; each entry counts as one changed file.
                                List<DiffEntry> diffs = df.scan(oldTreeIter, newTreeIter);
                                userStats.setFilesChanged(userStats.getFilesChanged() + diffs.size());

                                for (DiffEntry diff : diffs) {
                                    EditList edits = df.toFileHeader(diff).toEditList();
                                    for (Edit edit : edits) {
                                        // Edit ranges are half-open. For example, an edit covering
                                        // old lines [3,5) and new lines [3,6) adds 3 lines and
                                        // removes 2.
                                        userStats.setLinesAdded(userStats.getLinesAdded() + edit.getEndB() - edit.getBeginB());
                                        userStats.setLinesRemoved(userStats.getLinesRemoved() + edit.getEndA() - edit.getBeginA());
                                    }
                                }
                            } catch (IncorrectObjectTypeException e) {
                                throw new RuntimeException(e);
                            } catch (CorruptObjectException e) {
                                throw new RuntimeException(e);
                            } catch (MissingObjectException e) {
                                throw new RuntimeException(e);
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses a system git fetch and parses git log text through GitFolderUtils instead of JGit.
     */
    public DatesStats fetchInfoOld(LocalDate from, LocalDate to, RepositoryModel repo, Predicate<String> usersFilter) {
        GitFolderUtils.gitFetch(NPath.of(repo.getRepository()));
        return GitFolderUtils.fetchInfo(usersFilter, from, to, NPath.of(repo.getRepository()));
    }

    @Override
    public void cleanup(RepositoryModel model) {

    }
}
