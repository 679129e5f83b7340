/*
 * Keeps per-change code review records under a review folder, which holds "commit" and "content"
 * subfolders, a stats file and per-project reports. Each storage access builds a fresh
 * ReviewRecordRepo over the two subfolders. Loading a change's review takes the reviews of other
 * changes with the same content hash into the current record, then runs the auto-review rules on
 * it. Navigation helpers scan a change list for the next or previous unreviewed or commented
 * change, reloading each record from storage. Statistics count changes, reviews and tags, both
 * overall and per author key resolved through synonyms.
 */
package net.obnevex.nops.module.gitreview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.obnevex.nops.module.git.Synonyms;
import net.obnevex.nops.module.gitreview.autoreview.AutoReviewRule;
import net.obnevex.nops.module.gitreview.autoreview.EmptyAutoReviewRule;
import net.obnevex.nops.module.gitreview.autoreview.JavaCommonAutoReviewRule;
import net.obnevex.nops.module.gitreview.autoreview.MeAutoReviewRule;
import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.QualityTag;
import net.obnevex.nops.module.gitreview.model.ReviewItem;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;
import net.obnevex.nops.module.gitreview.model.ReviewStatus;
import net.obnevex.nops.module.gitreview.repo.ReviewRecordRepo;
import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NChronometer;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;

public class CodeReviewManager {

    private final NPath reviewFolder;
    /**
     * incStat appends this suffix to a change hash to find the commit file; if no such file
     * exists, the change counts as pending without a load.
     */
    private final String fileExtension = ".log.tson";
    private final Synonyms synonyms;
    /**
     * tryAutoReview applies these rules in insertion order, so each rule sees any record changes
     * made by the rules before it.
     */
    private final List<AutoReviewRule> rules = new ArrayList<AutoReviewRule>();
    private final String projectId;

    public CodeReviewManager(NPath reviewFolder, Synonyms synonyms, String projectId) {
        this.reviewFolder = reviewFolder;
        this.projectId = projectId;
        rules.add(new MeAutoReviewRule());
        rules.add(new EmptyAutoReviewRule());
        rules.add(new JavaCommonAutoReviewRule());
        this.synonyms = synonyms;

        // Create reviews folder
        if (!this.reviewFolder.isDirectory()) {
            // The folder is created up front so that later resolves and writes under it have a
            // parent directory.
            this.reviewFolder.mkdirs();
        }
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Gives false when no record is stored or when its status is anything other than REVIEWED,
     * including PENDING or null.
     */
    public boolean isCommitReviewed(NOpsGitChange c) {

        ReviewRecord review = loadCommitReview(c);
        return review != null && review.status == ReviewStatus.REVIEWED;
    }

    /**
     * A change counts as commented when its stored record has at least one review item, whatever
     * that item's tag, even a null one.
     */
    public boolean isCommitCommented(NOpsGitChange c) {
        ReviewRecord r = loadCommitReview(c);
        if (r != null) {
            return (r.reviews != null && !r.reviews.isEmpty());
        }
        return false;
    }

    /**
     * Rebuilds a record from a TSON object field by field; any exception during parsing discards
     * the whole record and returns null.
     */
    private ReviewRecord parseReviewRecord(NObjectElement elem) {
        if (elem == null) {
            return null;
        }

        try {
            ReviewRecord record = new ReviewRecord();
            record.commitHash = elem.getStringValue("commitHash").orElse(null);
            record.changeHash = elem.getStringValue("changeHash").orElse(null);
            record.filePath = elem.getStringValue("filePath").orElse(null);
            record.timestamp = elem.getStringValue("timestamp").orElse(null);

            // Parse line numbers
            NArrayElement lineNumbersElem = elem.getArray("lineNumbers").orElse(null);
            if (lineNumbersElem != null) {
                record.lineNumbers = new ArrayList<>();
                for (NElement e : lineNumbersElem) {
                    if (e.isNumber()) {
                        // Entries that are not numbers are skipped, and a number that cannot be
                        // read as an int is stored as 0.
                        record.lineNumbers.add(e.asIntValue().orElse(0));
                    }
                }
            }

            // Parse code lines
            NArrayElement codeLinesElem = elem.getArray("codeLines").orElse(null);
            if (codeLinesElem != null) {
                record.codeLines = new ArrayList<>();
                for (NElement e : codeLinesElem) {
                    if (e.isString()) {
                        record.codeLines.add(e.asStringValue().get());
                    }
                }
            }

            // A blank status gives null; otherwise the text is upper-cased before enum lookup, so
            // "reviewed" maps to REVIEWED, while an unknown name throws and the catch below
            // returns null.
            record.status = elem.getStringValue("status")
                    .map(x -> NBlankable.isBlank(x) ? null : ReviewStatus.valueOf(x.toUpperCase()))
                    .orElse(null);
            record.autoReviewApplied = elem.getBooleanValue("autoReviewApplied").orElse(false);

            // Parse reviews
            NArrayElement reviewsElem = elem.getArray("reviews").orElse(null);
            if (reviewsElem != null) {
                record.reviews = new ArrayList<>();
                for (NElement e : reviewsElem) {
                    if (e.isObject()) {
                        NObjectElement obj = e.asObject().get();
                        ReviewItem item = new ReviewItem();
                        // Tags follow the same rule as status: blank gives null, which incStat
                        // later skips when counting by tag.
                        item.tag = obj.getStringValue("tag")
                                .map(x -> NBlankable.isBlank(x) ? null : QualityTag.valueOf(x.toUpperCase()))
                                .orElse(null);
                        item.comment = obj.getStringValue("comment").orElse(null);
                        record.addReview(item);
                    }
                }
            }

            return record;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Overwrites the record's identity fields and line lists from the change, copying the lists so
     * the record does not share them with the change. Both addedLineNumbers and addedLines must be
     * non-null, since they are passed to the ArrayList copy constructor. Status defaults to
     * PENDING only when it is unset.
     */
    public void saveReview(ReviewRecord currentReviewRecord, NOpsGitChange currentChange) {
        currentReviewRecord.commitHash = currentChange.commitHash;
        currentReviewRecord.changeHash = currentChange.changeHash;
        currentReviewRecord.filePath = currentChange.filePath;
        currentReviewRecord.lineNumbers = new ArrayList<>(currentChange.addedLineNumbers);
        currentReviewRecord.codeLines = new ArrayList<>(currentChange.addedLines);
        if (currentReviewRecord.status == null) {
            currentReviewRecord.status = ReviewStatus.PENDING;
        }
        // Save
        getReviewRepo().saveCommitReview(currentReviewRecord);
    }

    /**
     * Starts from the stored record for this change hash, or a new PENDING record, and refreshes
     * its identity fields and code lines from the change. It then collects records sharing the
     * change's content hash and lets tryAutoReview merge them in. Nothing is saved here, so
     * callers must call saveReview to persist the merged record.
     */
    public LoadCommitReviewResult loadCommitReviewResult(NOpsGitChange currentChange) {
        LoadCommitReviewResult result = new LoadCommitReviewResult();
        result.currentReviewRecord = loadCommitReview(currentChange);
        if (result.currentReviewRecord == null) {
            result.currentReviewRecord = new ReviewRecord();
            result.currentReviewRecord.status = ReviewStatus.PENDING;
        }
        result.contentHash = ReviewRecordRepo.computeContentHash(currentChange);
        result.contentReview = getReviewRepo().loadReviewListByHash(result.contentHash);
        result.currentReviewRecord.commitHash = currentChange.commitHash;
        result.currentReviewRecord.changeHash = currentChange.changeHash;
        result.currentReviewRecord.filePath = currentChange.filePath;
        // A null addedLines gives an empty list, so codeLines is never null after this step.
        result.currentReviewRecord.codeLines = currentChange.addedLines == null ? new ArrayList<>() : new ArrayList<>(currentChange.addedLines);

        // Records belonging to this same change are left out, so the change's own stored review is
        // not counted as a same-content review.
        List<ReviewRecord> reviewRecords = result.foundDistinct(currentChange);
        result.sameContentReviews = new LinkedHashSet<>();
        result.sameContentReviewValidated = false;
        result.sameContentReviewHash = null;
        // One REVIEWED record is enough to validate. The set drops review items that are equal
        // under ReviewItem's equality. The hash and timestamp come from the first record in list
        // order. For example, record A (PENDING, one review) followed by record B (REVIEWED, two
        // reviews) gives validated true, up to three merged reviews, and A's change hash.
        if (!reviewRecords.isEmpty()) {
            for (ReviewRecord reviewRecord : reviewRecords) {
                if (reviewRecord.status == ReviewStatus.REVIEWED) {
                    result.sameContentReviewValidated = true;
                }
                if (reviewRecord.reviews != null) {
                    result.sameContentReviews.addAll(reviewRecord.reviews);
                }
                if (result.sameContentReviewHash == null) {
                    result.sameContentReviewHash = reviewRecord.changeHash;
                    result.sameContentReviewTimestamp = reviewRecord.timestamp;
                }
            }
        }
        // Mutates result.currentReviewRecord in place.
        tryAutoReview(currentChange, result);
        return result;
    }

    /**
     * Looks up by change hash only, so commit hash and line numbers play no part in finding the
     * record.
     */
    public ReviewRecord loadCommitReview(NOpsGitChange currentChange) {
        return getReviewRepo().loadCommitReview(currentChange.changeHash);
    }

    /**
     * No repository is cached, so each call sees the current folder contents.
     */
    private ReviewRecordRepo getReviewRepo() {
        return new ReviewRecordRepo(getReviewCommitFolder(), getReviewContentFolder());
    }

    public NPath getReviewStatsFile() {
        return reviewFolder.resolve("review-stats.tson");
    }

    public NPath getReviewReportsFolder() {
        return reviewFolder.resolve("reports").resolve(getProjectId());
    }

    public NPath getReviewFolder() {
        return reviewFolder;
    }

    public NPath getReviewContentFolder() {
        return reviewFolder.resolve("content");
    }

    public NPath getReviewCommitFolder() {
        return reviewFolder.resolve("commit");
    }

    /**
     * Deletes only the entries listed directly in the commit and content folders; the stats file
     * and reports folder are left as they are.
     */
    public void clearAllReviews() {
        if (reviewFolder.isDirectory()) {
            getReviewCommitFolder().list().forEach(NPath::delete);
            getReviewContentFolder().list().forEach(NPath::delete);
        }
    }

    /**
     * Copies the same-content reviews into the current record, marks the record auto-reviewed when
     * any same-content record was REVIEWED, then runs every rule on it.
     */
    public boolean tryAutoReview(NOpsGitChange change, LoadCommitReviewResult result) {
        for (ReviewItem review : result.sameContentReviews) {
            result.currentReviewRecord.addReview(review);
        }
        if (result.sameContentReviewValidated) {
            result.currentReviewRecord.doSetAutoReviewed();
        }
        for (AutoReviewRule rule : rules) {
            rule.applyReview(change, result.currentReviewRecord);
        }
        return false;
    }

    /**
     * The scan starts strictly after fromIndex, so passing -1 checks from index 0. It returns -1
     * when no later change is unreviewed. Each step reloads a record from storage. For example,
     * with five changes and fromIndex 2, only indexes 3 and 4 are checked.
     */
    public int findNextPendingIndex(int fromIndex, List<NOpsGitChange> changes) {
        if (changes.isEmpty()) {
            return -1;
        }
        for (int i = fromIndex + 1; i < changes.size(); i++) {
            NOpsGitChange c = changes.get(i);
            if (!isCommitReviewed(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The scan starts strictly before fromIndex, so passing changes.size() checks from the last
     * change. It returns -1 when no earlier change is unreviewed.
     */
    public int findPreviousPendingIndex(int fromIndex, List<NOpsGitChange> changes) {
        if (changes.isEmpty()) {
            return -1;
        }
        for (int i = fromIndex - 1; i >= 0; i--) {
            NOpsGitChange c = changes.get(i);
            if (!isCommitReviewed(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same forward scan as findNextPendingIndex, but stops at the first change whose
     * record has at least one review item.
     */
    public int findNextCommentedIndex(int fromIndex, List<NOpsGitChange> changes) {
        if (changes.isEmpty()) {
            return -1;
        }
        for (int i = fromIndex + 1; i < changes.size(); i++) {
            NOpsGitChange c = changes.get(i);
            if (isCommitCommented(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses the same backward scan as findPreviousPendingIndex, but stops at the first commented
     * change.
     */
    public int findPreviousCommentedIndex(int fromIndex, List<NOpsGitChange> changes) {
        if (changes.isEmpty()) {
            return -1;
        }
        for (int i = fromIndex - 1; i >= 0; i--) {
            NOpsGitChange c = changes.get(i);
            if (isCommitCommented(c)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Persists the record as given, with no refresh of identity fields and no PENDING default,
     * unlike the two-argument overload.
     */
    public void saveReview(ReviewRecord currentReviewRecord) {
        getReviewRepo().saveCommitReview(currentReviewRecord);
    }

    /**
     * Counters that incStat fills change by change; byTag is indexed by QualityTag ordinal and
     * sized to the number of constants.
     */
    public static class Stat {

        public String user;
        public int reviewed;
        public int completedPercent;
        public int comments;
        /**
         * commented counts changes with at least one tagged review, whereas comments counts every
         * review item, including untagged ones.
         */
        public int commented;
        public int total;
        public int pending;
        public int[] byTag = new int[QualityTag.values().length];

        public Stat() {
        }

        public Stat(String user) {
            this.user = user;
        }
    }

    public Stat computeStats(List<NOpsGitChange> changes) {

        NLog.ofScoped(getClass()).log(NMsg.ofC("computing Stats of %s changes...", changes.size()));
        NChronometer nChronometer = NChronometer.of();
        Stat stat = new Stat();
        for (NOpsGitChange c : changes) {
            incStat(stat, c);
        }
        NLog.ofScoped(getClass()).log(NMsg.ofC("computeStats of %s changes in %s", changes.size(), nChronometer));
        return stat;

    }

    /**
     * Each call adds one to total. A change counts as pending when it has no commit file, no
     * loadable record, or a status other than REVIEWED. completedPercent is recomputed after every
     * change with integer division, so total 3 with pending 1 gives (3-1)*100/3 = 66.
     */
    private Stat incStat(Stat stat, NOpsGitChange c) {
        stat.total++;
        NPath file = getReviewCommitFolder().resolve(c.changeHash + fileExtension);
        if (file.isRegularFile()) {
            ReviewRecord r = loadCommitReview(c);
            if (r != null) {
                if (r.reviews != null) {
                    stat.comments += r.reviews.size();
                    boolean someComments = false;
                    for (ReviewItem review : r.reviews) {
                        //review.tag could be null if null in tson file
                        if (review.getTag() != null) {
                            stat.byTag[review.getTag().ordinal()]++;
                            someComments = true;
                        }
                    }
                    if (someComments) {
                        stat.commented++;
                    }
                }
                if (r.status == ReviewStatus.REVIEWED) {
                    stat.reviewed++;
                } else {
                    stat.pending++;
                }
            } else {
                stat.pending++;
            }
        } else {
            stat.pending++;
        }
        stat.completedPercent = stat.total > 0 ? (stat.total - stat.pending) * 100 / stat.total : 0;
        return stat;
    }

    /**
     * Holds overall totals plus one Stat per user key; the per-user entries keep a null user field
     * because they are created with the no-argument constructor.
     */
    public static class DetailedStat {

        public Stat global = new Stat();
        public Map<String, Stat> byUser = new HashMap<>();
    }

    public void saveDetailedStats(List<NOpsGitChange> changes) {
        NChronometer nChronometer = NChronometer.of();
        DetailedStat detailedStats = computeDetailedStats(changes);
        // Recomputes all stats from storage and overwrites the stats file as TSON, creating its
        // parent directories first.
        NElementWriter.ofTson().write(detailedStats, getReviewStatsFile().mkParentDirs());
        nChronometer.stop();
        NLog.ofScoped(getClass()).log(NMsg.ofC("saveDetailedStats of %s changes in %s", changes.size(), nChronometer));
    }

    public DetailedStat computeDetailedStats(List<NOpsGitChange> changes) {

        DetailedStat ds = new DetailedStat();
        for (NOpsGitChange c : changes) {
            incStat(ds.global, c);
            // Every change is counted twice, once overall and once under its author, and each
            // count loads the change's record separately.
            Stat ustat = ds.byUser.computeIfAbsent(resolveUserKey(c), k -> new Stat());
            incStat(ustat, c);
        }

        return ds;
    }

    /**
     * Tries, in order, the synonym id of the author name, the synonym id of the author email, the
     * trimmed name, the trimmed email, and finally "unknown". For example, with no synonyms, a
     * blank name and a non-blank email, the trimmed email is used.
     */
    public String resolveUserKey(NOpsGitChange commit) {
        String userKey = null;
        if (synonyms != null) {
            userKey = synonyms.id(commit.authorName);
            if (userKey == null) {
                userKey = synonyms.id(commit.authorEmail);
            }
        }

        if (userKey == null) {
            userKey = NStringUtils.stripToNull(commit.authorName);
        }

        if (userKey == null) {
            userKey = NStringUtils.stripToNull(commit.authorEmail);
        }

        if (userKey == null) {
            userKey = "unknown";
        }

        return userKey;
    }

}
