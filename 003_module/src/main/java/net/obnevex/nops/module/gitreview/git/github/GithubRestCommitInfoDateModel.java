/*
 * Holds one GithubAuthorModel through a plain getter and setter pair.
 */
package net.obnevex.nops.module.gitreview.git.github;

public class GithubRestCommitInfoDateModel {
    private GithubAuthorModel author;

    public GithubAuthorModel getAuthor() {
        return author;
    }

    public void setAuthor(GithubAuthorModel author) {
        this.author = author;
    }
}
