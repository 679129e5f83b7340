/*
 * Offers a scored, lazily built SCM provider for a repository, so callers can pick the best match.
 */
package net.obnevex.nops.module.gitreview.api;

import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nuts.concurrent.NScoredCallable;

public interface ScmProviderFactory {
    NScoredCallable<ScmProvider> create(RepositoryModel model);

}
