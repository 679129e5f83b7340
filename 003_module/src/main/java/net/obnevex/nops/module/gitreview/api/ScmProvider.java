/*
 * Fetches commit statistics for a repository between two dates under a user filter, then releases
 * the repository's resources through cleanup.
 */
package net.obnevex.nops.module.gitreview.api;

import java.time.LocalDate;
import java.util.function.Predicate;

import net.obnevex.nops.module.gitreview.model.DatesStats;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;

public interface ScmProvider {

    DatesStats fetchInfo(LocalDate dayOne, LocalDate dayTwo, RepositoryModel model, Predicate<String> userFilter);

    void cleanup(RepositoryModel model);
}
