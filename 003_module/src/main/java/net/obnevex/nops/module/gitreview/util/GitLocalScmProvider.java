/*
 * This SCM provider is for models that are not API-based. fetchInfo reads stats from the
 * repository value as a local path through GitFolderUtils and its system git log, without fetching
 * first. cleanup deletes the whole tree at that path. findGitCommitters clones a GitHub repository
 * built from owner and repository into a temp folder and lists its committer names.
 */
package net.obnevex.nops.module.gitreview.util;

import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import net.obnevex.nops.module.gitreview.JsonDalService;
import net.obnevex.nops.module.gitreview.api.ScmProvider;
import net.obnevex.nops.module.gitreview.model.DateMode;
import net.obnevex.nops.module.gitreview.model.DatesStats;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NBlankable;

public class GitLocalScmProvider implements ScmProvider {

    private JsonDalService jsonService = new JsonDalService();

    private List<String> findGitCommitters(RepositoryModel repo) {
        String link;
        // With no token the clone URL is anonymous; otherwise the token is placed in the user part
        // of the URL.
        if (NBlankable.isBlank(repo.getToken())) {
            link = String.format("https://www.github.com/%s/%s.git", repo.getOwner(), repo.getRepository());
        } else {
            link = String.format("https://%s@github.com/%s/%s.git", repo.getToken(), repo.getOwner(), repo.getRepository());
        }
        NPath projectDir = NPath.ofTempFolder("git");
        // The clone is expected to land in a subfolder named after the repository, which is where
        // the committers are read from.
        NPath gitRepoFolder = projectDir.resolve(repo.getRepository());
        NExec.of().directory(projectDir).command("git", "clone", link).system().grabAll().run();
        return GitFolderUtils.findGitCommitters(gitRepoFolder);
    }

    @Override
    public DatesStats fetchInfo(LocalDate from, LocalDate to, RepositoryModel repo, Predicate<String> usersFilter) {
        String repository = repo.getRepository();
        // A null repository gives an empty result instead of running git.
        if (repository == null) {
            return new DatesStats(DateMode.DATE, new HashSet<>());
        }
        return GitFolderUtils.fetchInfo(usersFilter, from, to, NPath.of(repository));
    }

    @Override
    public void cleanup(RepositoryModel repo) {
        String repository = repo.getRepository();
        if (repository != null) {
            NPath.of(repository).deleteTree();
        }
    }
}
