/*
 * Walks the commits reachable from HEAD and diffs each non-root commit against its first parent to
 * collect the lines added to Java sources. extractChanges builds an optional time and author
 * filter for a RevWalk, then hands each parent and commit pair to extractFileChanges. That method
 * scans the changed .java paths and runs a line diff on the blob contents loaded by getLines. Each
 * file that gains at least one line becomes one NOpsGitChange, while deleted files and pure
 * removals yield nothing. IO failures surface as unchecked exceptions.
 */
package net.obnevex.nops.module.gitreview.impl;

import com.github.difflib.DiffUtils;
import com.github.difflib.patch.AbstractDelta;
import com.github.difflib.patch.DeltaType;
import com.github.difflib.patch.Patch;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obnevex.nuts.io.NDigest;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NStringUtils;

import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.lib.AbbreviatedObjectId;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.AndRevFilter;
import org.eclipse.jgit.revwalk.filter.CommitTimeRevFilter;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.filter.PathSuffixFilter;
import org.eclipse.jgit.util.io.DisabledOutputStream;

public class GitChangeExtractor {

    /**
     * A null since or until, or a null or empty authorIds, leaves that condition out. The result
     * lists changes in walk order, one entry per commit and file that gained lines.
     */
    public static List<NOpsGitChange> extractChanges(NPath repoDir, String[] authorIds, Instant since, Instant until){
        try {
            List<NOpsGitChange> allChanges = new ArrayList<>();

            // Open the repository
            Repository repo = new FileRepositoryBuilder().setGitDir(repoDir.resolve(".git").toFile().get()).build();
            // The walk starts from HEAD, so commits that HEAD cannot reach, such as those on other
            // branches, are never visited.
            try (repo; RevWalk walk = new RevWalk(repo)) {
                // Mark the starting point (HEAD)
                walk.markStart(walk.parseCommit(repo.resolve("HEAD")));
                // Both time bounds are compared against the commit time in epoch milliseconds, and
                // the author condition matches either the author email or the author name.
                List<RevFilter> allConds = new ArrayList<>();
                if(since!=null) {
                    allConds.add(CommitTimeRevFilter.after(since.toEpochMilli()));
                }
                if(until!=null){
                    allConds.add(CommitTimeRevFilter.before(until.toEpochMilli()));
                }
                if (authorIds != null && authorIds.length > 0) {
                    allConds.add(new AuthorMatcherRevFilter(authorIds));
                }
                // AndRevFilter needs at least two filters, so a single condition is set on its
                // own; with no condition the walk keeps its default filter and visits every
                // commit.
                if (allConds.size() > 1) {
                    walk.setRevFilter(AndRevFilter.create(allConds.toArray(new RevFilter[0])));
                } else if (allConds.size() == 1) {
                    walk.setRevFilter(allConds.get(0));
                }
                // Commit bodies are dropped once filtering is done, which is why the loop reparses
                // the bodies before the author is read.
                walk.setRetainBody(false);

                // Iterate over commits
                for (RevCommit commit : walk) {
                    // A root commit has no parent to diff against, so the lines it introduces are
                    // never counted.
                    if (commit.getParentCount() == 0) continue; // Skip the initial commit

                    // Only the first parent is used, so a merge commit is diffed against that
                    // parent alone and lines brought in from its other parents count as added.
                    RevCommit parent = walk.parseCommit(commit.getParent(0).getId());
                    // parseBody reloads the raw buffers dropped by setRetainBody(false), which
                    // getAuthorIdent in extractFileChanges needs.
                    walk.parseBody(parent);
                    walk.parseBody(commit);
                    // Compare changes between the parent commit and the current commit
                    List<NOpsGitChange> changes = extractFileChanges(repo, parent, commit);
                    allChanges.addAll(changes);
                }
            }
            return allChanges;
        }catch (IOException ex){
            throw NExceptions.ofUncheckedException(ex);
        }
    }

    /**
     * Returns one NOpsGitChange for each changed .java path of commit that gains lines relative to
     * parent, in the order the DiffFormatter scan reports them.
     */
    private static List<NOpsGitChange> extractFileChanges(Repository repo, RevCommit parent, RevCommit commit) throws IOException {
        List<NOpsGitChange> changes = new ArrayList<>();

        try (ObjectReader reader = repo.newObjectReader()) {
            // Prepare the old and new tree iterators
            CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
            oldTreeIter.reset(reader, parent.getTree());
            CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
            newTreeIter.reset(reader, commit.getTree());

            try (DiffFormatter diffFormatter = new DiffFormatter(DisabledOutputStream.INSTANCE)) {
                diffFormatter.setRepository(repo);
                diffFormatter.setPathFilter(PathSuffixFilter.create(".java")); // Only consider Java sources

                List<DiffEntry> diffs = diffFormatter.scan(oldTreeIter, newTreeIter);

                for (int i = 0; i < diffs.size(); i++) {
                    DiffEntry diff = diffs.get(i);

                    // Deleted files are skipped. An added file has no old blob, so getLines yields
                    // an empty old side and every line of the file counts as inserted.
                    if (diff.getChangeType() != DiffEntry.ChangeType.DELETE) {
                        List<String> oldLines = getLines(repo, diff.getOldId());
                        List<String> newLines = getLines(repo, diff.getNewId());

                        Patch<String> patch = DiffUtils.diff(oldLines, newLines);

                        List<String> addedLines = new ArrayList<>();
                        List<Integer> addedLineNumbers = new ArrayList<>();

                        for (AbstractDelta<String> delta : patch.getDeltas()) {
                            // INSERT and CHANGE deltas carry their new lines on the target side,
                            // while DELETE deltas are ignored, so pure removals never produce a
                            // change.
                            if (delta.getType() == DeltaType.INSERT || delta.getType() == DeltaType.CHANGE) {
                                // Target positions are 0-based indexes into newLines; for example,
                                // an insert of two lines at position 4 records the numbers 5 and
                                // 6.
                                int lineIndex = delta.getTarget().getPosition();
                                for (String line : delta.getTarget().getLines()) {
                                    addedLines.add(line);
                                    addedLineNumbers.add(lineIndex + 1); // Line numbers are 1-indexed
                                    lineIndex++;
                                }
                            }
                        }

                        if (!addedLines.isEmpty()) {
                            NOpsGitChange change = new NOpsGitChange();
                            change.commitHash = commit.getName();
                            // changeHash joins the commit id, a digest of the new path, the diff
                            // index i and the first added line number, so two entries of one
                            // commit differ by path and index.
                            change.changeHash = commit.getName() + "-" + NDigest.of().source(diff.getNewPath().getBytes()).computeString() + "-" + i + "-" + addedLineNumbers.get(0);
                            change.authorName = commit.getAuthorIdent().getName();
                            // If reading the email throws, the author falls back to the ident's
                            // string form and then to "unknown".
                            try {
                                change.authorEmail = commit.getAuthorIdent().getEmailAddress();
                            } catch (Exception ex) {
                                try {
                                    change.authorEmail = commit.getAuthorIdent().toString();
                                } catch (Exception ex2) {
                                    change.authorEmail = "unknown";
                                }
                            }
                            change.commitDate = Instant.ofEpochSecond(commit.getCommitTime()).atZone(ZoneId.systemDefault()).toInstant();
                            change.filePath = diff.getNewPath();
                            change.addedLines = addedLines;
                            change.addedLineNumbers = addedLineNumbers;

                            changes.add(change);
                        }
                    }
                }
            }
        }

        return changes;
    }

    /**
     * Loads a blob as UTF-8 text and splits it into lines. A null id, or the zero id that marks
     * the absent side of an added or deleted file, gives an empty list.
     */
    private static List<String> getLines(Repository repo, AbbreviatedObjectId id) throws IOException {
        if (id != null && !id.name().equals(ObjectId.zeroId().name())) {
            try (ObjectReader reader = repo.newObjectReader()) {
                ObjectId fullId = id.toObjectId();
                byte[] bytes = reader.open(fullId).getBytes();
                String content = new String(bytes, StandardCharsets.UTF_8);
                return NStringUtils.split(content, "\r\n");
            }
        }
        return Collections.emptyList();
    }


}
