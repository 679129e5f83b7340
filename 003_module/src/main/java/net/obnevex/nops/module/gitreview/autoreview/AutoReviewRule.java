package net.obnevex.nops.module.gitreview.autoreview;

import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;

/**
 * Marks a change as reviewed (ReviewRecord.doSetAutoReviewed) when it needs no human review.
 */
public interface AutoReviewRule {
    void applyReview(NOpsGitChange change, ReviewRecord record);
}
