package net.obnevex.nops.module.gitreview.autoreview;

import java.util.regex.Pattern;

import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;

/**
 * A change that adds only trivial Java lines: blank, package, import, lone braces, comments,
 * {@code @Override}.
 */
public class JavaCommonAutoReviewRule implements AutoReviewRule {
    private static final Pattern TRIVIAL = Pattern.compile("\\s*(|package\\s.*|import\\s.*|[{}();]+|//.*|/?\\*.*|@Override)\\s*");

    @Override
    public void applyReview(NOpsGitChange change, ReviewRecord record) {
        if (change.addedLines != null && change.addedLines.stream().allMatch(x -> TRIVIAL.matcher(x).matches())) {
            record.doSetAutoReviewed();
        }
    }
}
