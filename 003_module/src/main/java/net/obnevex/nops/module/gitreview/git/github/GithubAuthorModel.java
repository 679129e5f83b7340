package net.obnevex.nops.module.gitreview.git.github;

/**
 * The author of a commit as the GitHub REST API gives it (date in ISO-8601).
 */
public class GithubAuthorModel {
    private String name;
    private String email;
    private String date;

    public String getName() {
        return name;
    }

    public String getDate() {
        return date;
    }
}
