/*
 * Exposes git code-review operations as NOps actions, and each action builds its own
 * GitCodeReviewBox and hands it the incoming request. Two actions go through a project's
 * review.tson file: reviewGitProject reads a ReviewRequest from it, and saveReviewGitProject
 * writes one back to it. No state is shared between calls.
 */
package net.obnevex.nops.module.gitreview;

import java.io.File;

import net.obnevex.nops.api.NOpsAction;
import net.obnevex.nops.api.NOpsParam;
import net.obnevex.nops.api.NOpset;
import net.obnevex.nops.api.NOpsetInfo;
import net.obnevex.nops.box.prj.ProjectsBox;
import net.obnevex.nops.module.GitCodeReviewBox;
import net.obnevex.nops.module.model.ReviewDocumentRequest;
import net.obnevex.nops.module.model.ReviewRequest;
import net.obnevex.nops.module.model.StatGitRequest;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;

@NOpsetInfo(name = "GitReview", folder = "Review", shortDescription = "####GIT#### Review")
public class GitReviewOpset implements NOpset {

    protected ProjectsBox projects = new ProjectsBox();

    @NOpsAction
    public void reviewGit(@NOpsParam("where") ReviewRequest request) {
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.reviewGitChanges(request);
    }


    @NOpsAction
    public void reviewGitProject(@NOpsParam("folder") String folder) {
        NPath p = NPath.of(folder);
        // a project folder is described by its review.tson file
        if (p.isDirectory()) {
            p = p.resolve("review.tson");
        }
        // Fails for a path that does not exist, or for a directory without review.tson; for
        // example "/w/app" becomes "/w/app/review.tson", which must already exist.
        if (!p.isRegularFile()) {
            throw new NIllegalArgumentException(NMsg.ofC("invalid project %s", p));
        }
        // The parsed request then follows the same review path as reviewGit.
        ReviewRequest request = NElementReader.ofTson().read(p, ReviewRequest.class);
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.reviewGitChanges(request);
    }

    @NOpsAction
    public void mergeFolders() {
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.mergeFolders();
    }

    @NOpsAction
    public void saveReviewGitProject(@NOpsParam("where") ReviewRequestWithPath request) {
        NPath p = NPath.of(request.folder);
        if (p.isDirectory()) {
            p = p.resolve("review.tson");
        }
        // Saving only replaces an existing project file and never creates review.tson in a new
        // folder.
        if (!p.isRegularFile()) {
            throw new NIllegalArgumentException(NMsg.ofC("invalid project %s", p));
        }
        NElementWriter.ofTson().write(request, p);
    }


    @NOpsAction
    public void statGit(@NOpsParam("Evaluation Info") StatGitRequest request) {
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.generateGitStatistics(request);
    }

    @NOpsAction
    public void createPdf(@NOpsParam("Evaluation Info") ReviewDocumentRequest request) {
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.generateReviewPdf(request);
    }

    /**
     * Carries the target folder alongside the usual review fields, so one parameter both describes
     * the review and says where to save it.
     */
    public static class ReviewRequestWithPath extends ReviewRequest {

        @NOpsParam(preferredType = File.class)
        public String folder;

    }

}
