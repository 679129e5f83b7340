/*
 * Describes one Git repository to review: owner, name, branch, host, an access token and a flag
 * for whether access goes through an API. Every setter returns this so settings can be chained.
 * copy() and clone() produce a field-by-field duplicate; since every field is a String or a
 * boolean, the duplicate shares no mutable state with the original.
 */
package net.obnevex.nops.module.gitreview.model;

import net.obnevex.nuts.util.NCopiable;

public class RepositoryModel implements Cloneable, NCopiable {
    private String id;
    private String owner;
    private String repository;
    private String branch;
    private String token;
    private String gitHost;

    private boolean withApi;

    public RepositoryModel() {
    }

    /**
     * withApi is set to false explicitly, the same value the no-argument constructor leaves by
     * default.
     */
    public RepositoryModel(String repository) {
        this.repository = repository;
        setWithApi(false);
    }

    public boolean isWithApi() {
        return withApi;
    }

    public RepositoryModel setWithApi(boolean withApi) {
        this.withApi = withApi;
        return this;
    }

    public String getGitHost() {
        return gitHost;
    }

    public RepositoryModel setGitHost(String gitHost) {
        this.gitHost = gitHost;
        return this;
    }

    public String getOwner() {
        return owner;
    }

    public RepositoryModel setOwner(String owner) {
        this.owner = owner;
        return this;
    }

    public String getRepository() {
        return repository;
    }

    public RepositoryModel setRepository(String repository) {
        this.repository = repository;
        return this;
    }

    public String getBranch() {
        return branch;
    }

    public RepositoryModel setBranch(String branch) {
        this.branch = branch;
        return this;
    }

    public String getToken() {
        return token;
    }

    public RepositoryModel setToken(String token) {
        this.token = token;
        return this;
    }

    public String getId() {
        return id;
    }

    public RepositoryModel setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public String toString() {
        // The token is printed as four asterisks when set and as null otherwise, so logging this
        // object never shows its value.
        return "RepositoryModel{" +
                "id='" + id + '\'' +
                ", owner='" + owner + '\'' +
                ", repository='" + repository + '\'' +
                ", branch='" + branch + '\'' +
                ", token='" + (token == null ? null : "****") + '\'' +
                ", gitHost='" + gitHost + '\'' +
                ", withApi=" + withApi +
                '}';
    }

    @Override
    public RepositoryModel copy() {
        return clone();
    }

    @Override
    public RepositoryModel clone() {
        // This class implements Cloneable, so the catch branch is not expected to run; it wraps
        // the checked exception so callers need not handle it.
        try {
            return (RepositoryModel) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
