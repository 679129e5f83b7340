package net.obnevex.nops.module.gitreview.autoreview;

import java.util.Set;

import net.obnevex.nops.module.git.NopsGitConf;
import net.obnevex.nops.module.git.Synonyms;
import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;

/**
 * The reviewer's own changes: the author is one of the @active git user synonyms of the config.
 */
public class MeAutoReviewRule implements AutoReviewRule {
    @Override
    public void applyReview(NOpsGitChange change, ReviewRecord record) {
        Synonyms synonyms = NopsGitConf.of().getGitUserSynonyms();
        Set<String> active = NopsGitConf.of().getActiveGitUserSynonyms();
        if (active.contains(synonyms.id(change.authorName)) || active.contains(synonyms.id(change.authorEmail))) {
            record.doSetAutoReviewed();
        }
    }
}
