/*
 * Offers a GitFolderScmProvider with score 20 when the model is not API-based and its repository
 * value contains a slash and names an existing directory; otherwise it returns an invalid scored
 * callable naming the git host. The score of 20 is above the 10 used by the other factories shown.
 */
package net.obnevex.nops.module.gitreview.util;

import net.obnevex.nops.module.gitreview.api.ScmProvider;
import net.obnevex.nops.module.gitreview.api.ScmProviderFactory;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nuts.concurrent.NScoredCallable;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

public class GitFolderScmProviderFactory implements ScmProviderFactory {

    @Override
    public NScoredCallable<ScmProvider> create(RepositoryModel repositoryModel) {
        // The null check and the slash check come before isDirectory, so NPath.of is only reached
        // for values that look like paths.
        if (!repositoryModel.isWithApi()
                && repositoryModel.getRepository() != null
                && repositoryModel.getRepository().contains("/")
                && NPath.of(repositoryModel.getRepository()).isDirectory()
        ) {
            return NScoredCallable.of(20, () -> new GitFolderScmProvider());
        } else {
            return NScoredCallable.ofInvalid(NMsg.ofC("unsupported SCM %s", repositoryModel.getGitHost()));
        }
    }
}
