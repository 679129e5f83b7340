/*
 * Holds the author object of a commit date entry taken from a GitHub REST response, with a plain
 * getter and setter.
 */
package net.obnevex.nops.box.scm.ngit.model.github;

public class GithubRestCommitInfoDateModel {
    private GithubAuthorModel author;

    /**
     * {@code GithubAuthorModel} Getter and Setter
     */
    public GithubAuthorModel getAuthor() {
        return author;
    }

    public void setAuthor(GithubAuthorModel author) {
        this.author = author;
    }
}
