package net.obnevex.nops.box.scm.ngit.service.api;

import net.obnevex.nops.box.scm.ngit.model.RepositoryModel;
import net.obnevex.nuts.concurrent.NScoredCallable;

public interface ScmProviderFactory {
    NScoredCallable<ScmProvider> create(RepositoryModel model);

}
