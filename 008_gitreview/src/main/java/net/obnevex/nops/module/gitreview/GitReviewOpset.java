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
    public void reviewGit(@NOpsParam("where") ReviewRequest projects) {
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.reviewGitChanges(projects);
    }


    @NOpsAction
    public void reviewGitProject(@NOpsParam("folder") String folder) {
        NPath p = NPath.of(folder);
        // a project folder is described by its review.tson file
        if (p.isDirectory()) {
            p = p.resolve("review.tson");
        }
        if (!p.isRegularFile()) {
            throw new NIllegalArgumentException(NMsg.ofC("invalid project %s", p));
        }
        ReviewRequest projects = NElementReader.ofTson().read(p, ReviewRequest.class);
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.reviewGitChanges(projects);
    }

    @NOpsAction
    public void mergeFolders() {
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.mergeFolders();
    }

    @NOpsAction
    public void saveReviewGitProject(@NOpsParam("where") ReviewRequestWithPath projects) {
        NPath p = NPath.of(projects.folder);
        if (p.isDirectory()) {
            p = p.resolve("review.tson");
        }
        if (!p.isRegularFile()) {
            throw new NIllegalArgumentException(NMsg.ofC("invalid project %s", p));
        }
        NElementWriter.ofTson().write(projects, p);
    }


    @NOpsAction
    public void statGit(@NOpsParam("Evaluation Info") StatGitRequest projects) {
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.generateGitStatistics(projects);
    }

    @NOpsAction
    public void createPdf(@NOpsParam("Evaluation Info") ReviewDocumentRequest projects) {
        GitCodeReviewBox git = new GitCodeReviewBox();
        git.generateReviewPdf(projects);
    }

    public static class ReviewRequestWithPath extends ReviewRequest {

        @NOpsParam(preferredType = File.class)
        public String folder;

    }

}
