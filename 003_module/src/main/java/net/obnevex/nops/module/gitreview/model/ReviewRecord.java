/*
 * Review state for one change in a file at a given commit, with its list of findings. New records
 * start PENDING and are stamped with their creation instant as an ISO-8601 string.
 */
package net.obnevex.nops.module.gitreview.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import net.obnevex.nuts.util.NBlankable;

public class ReviewRecord {
    public String commitHash;
    public String changeHash;
    public String filePath;
    public List<Integer> lineNumbers;
    public List<String> codeLines;
    public ReviewStatus status = ReviewStatus.PENDING;
    public List<ReviewItem> reviews = new ArrayList<>();
    public String timestamp = Instant.now().toString();
    public boolean autoReviewApplied;

    public void doSetAutoReviewed() {
        status = ReviewStatus.REVIEWED;
        autoReviewApplied = true;
    }

    /**
     * Adds only a non-null item with a tag, a non-blank comment and no equal item already present;
     * returns whether the list changed.
     */
    public boolean addReview(ReviewItem review) {
        if (review != null
                && review.tag != null
                && !NBlankable.isBlank(review.comment)
                && !reviews.contains(review)
        ) {
            reviews.add(review);
            return true;
        }
        return false;
    }
    /**
     * Runs the same checks first, so an invalid tag or comment returns false without creating an
     * item.
     */
    public boolean addReview(String comment,QualityTag tag) {
        if (tag != null
                && !NBlankable.isBlank(comment)
        ) {
            return addReview(new ReviewItem(tag,comment));
        }
        return false;
    }
}
