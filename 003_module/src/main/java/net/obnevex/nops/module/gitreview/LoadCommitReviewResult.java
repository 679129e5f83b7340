/*
 * Carries the result of CodeReviewManager.loadCommitReviewResult: the record being edited, plus
 * records and reviews found for other changes with the same content hash. foundDistinct narrows
 * contentReview to other changes, and copySupported reports whether there is anything to take from
 * them.
 */
package net.obnevex.nops.module.gitreview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.ReviewItem;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;

public class LoadCommitReviewResult {

    public ReviewRecord currentReviewRecord;
    public String contentHash;
    public List<ReviewRecord> contentReview;
    public LinkedHashSet<ReviewItem> sameContentReviews;
    public boolean sameContentReviewValidated;
    public String sameContentReviewHash;
    public String sameContentReviewTimestamp;

    /**
     * Returns true when any same-content record was REVIEWED or any reviews were gathered; a null
     * set gives false.
     */
    public boolean copySupported() {
        if (sameContentReviewValidated) {
            return true;
        }
        if (sameContentReviews != null) {
            return !sameContentReviews.isEmpty();
        }
        return false;
    }

    public List<ReviewRecord> foundDistinct(NOpsGitChange currentChange) {
        List<ReviewRecord> found = new ArrayList<>();
        if (contentReview != null) {
            for (ReviewRecord reviewRecord : contentReview) {
                if (!isSameChange(reviewRecord, currentChange)) {
                    found.add(reviewRecord);
                }
            }
        }
        return found;
    }

    /**
     * Two changes are the same only when change hash, commit hash and line numbers all match.
     */
    public boolean isSameChange(ReviewRecord record, NOpsGitChange change) {
        if (record == null || change == null) {
            return false;
        }

        if (!Objects.equals(record.changeHash, change.changeHash)) {
            return false;
        }

        if (!Objects.equals(record.commitHash, change.commitHash)) {
            return false;
        }

        // When both line lists are present, they are compared element by element.
        if (record.lineNumbers != null && change.addedLineNumbers != null) {
            return record.lineNumbers.equals(change.addedLineNumbers);
        }
        // Reached when at least one list is null; this is true only when both are null.
        return record.lineNumbers == change.addedLineNumbers;
    }

}
