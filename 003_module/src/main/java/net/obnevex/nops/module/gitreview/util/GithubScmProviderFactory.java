/*
 * Offers a GithubScmProvider with score 10 only when the repository model uses API access and its
 * git host equals "github" ignoring case; otherwise it returns an invalid scored callable whose
 * message names the host.
 */
package net.obnevex.nops.module.gitreview.util;

import net.obnevex.nops.module.gitreview.api.ScmProvider;
import net.obnevex.nops.module.gitreview.api.ScmProviderFactory;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nuts.concurrent.NScoredCallable;
import net.obnevex.nuts.text.NMsg;

public class GithubScmProviderFactory implements ScmProviderFactory {
    @Override
    public NScoredCallable<ScmProvider> create(RepositoryModel repositoryModel) {
        if (repositoryModel.isWithApi() && "github".equalsIgnoreCase(repositoryModel.getGitHost())) {
            return NScoredCallable.of(10, () -> new GithubScmProvider());
        } else {
            return NScoredCallable.ofInvalid(() -> NMsg.ofC("unsupported SCM %s", repositoryModel.getGitHost()));
        }
    }
}
