/*
 * Auto-reviews a change whose added lines are all blank.
 */
package net.obnevex.nops.module.gitreview.autoreview;

import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;

/**
 * A change whose added lines are all blank.
 */
public class EmptyAutoReviewRule implements AutoReviewRule {
    @Override
    public void applyReview(NOpsGitChange change, ReviewRecord record) {
        // An empty added-lines list also matches, since allMatch is true on no elements; a null
        // list does not.
        if (change.addedLines != null && change.addedLines.stream().allMatch(String::isBlank)) {
            record.doSetAutoReviewed();
        }
    }
}
