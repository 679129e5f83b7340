/*
 * This SCM provider returns a new DatesStats built from DateMode.DATE alone, whatever the date
 * range, repository or user filter; its cleanup does nothing.
 */
package net.obnevex.nops.module.gitreview.util;

import java.time.LocalDate;
import java.util.function.Predicate;

import net.obnevex.nops.module.gitreview.api.ScmProvider;
import net.obnevex.nops.module.gitreview.model.DateMode;
import net.obnevex.nops.module.gitreview.model.DatesStats;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;

public class BitbucketScmProvider implements ScmProvider {
    @Override
    public DatesStats fetchInfo(LocalDate from, LocalDate to, RepositoryModel repositoryModel, Predicate<String> usersFilter) {
        return new DatesStats(DateMode.DATE);
    }

    @Override
    public void cleanup(RepositoryModel model) {

    }
}
