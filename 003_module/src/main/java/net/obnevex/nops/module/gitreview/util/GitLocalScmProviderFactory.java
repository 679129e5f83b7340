/*
 * Offers a GitLocalScmProvider with score 10 for any model not marked as API-based. It therefore
 * also matches models that GitFolderScmProviderFactory accepts at score 20; API-based models get
 * an invalid callable naming the host.
 */
package net.obnevex.nops.module.gitreview.util;

import net.obnevex.nops.module.gitreview.api.ScmProvider;
import net.obnevex.nops.module.gitreview.api.ScmProviderFactory;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nuts.concurrent.NScoredCallable;
import net.obnevex.nuts.text.NMsg;

public class GitLocalScmProviderFactory implements ScmProviderFactory {
    @Override
    public NScoredCallable<ScmProvider> create(RepositoryModel repositoryModel) {
        if(!repositoryModel.isWithApi()){
            return NScoredCallable.of(10,()->new GitLocalScmProvider());
        }else{
            return NScoredCallable.ofInvalid(NMsg.ofC("unsupported SCM %s",repositoryModel.getGitHost()));
        }
    }
}
