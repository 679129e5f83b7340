/*
 * Accumulates one user's Git activity: commit, merge, changed-file and added/removed line counts,
 * plus the set of repositories involved. Counters are longs fed by int increments or by add, which
 * sums another instance into this one and unions repository sets; the name is never touched by
 * add. copy gives the duplicate its own repository set so later merges into either instance do not
 * leak into the other.
 */
package net.obnevex.nops.module.gitreview.model;

import java.util.HashSet;
import java.util.Set;

public class UserStats implements Cloneable
{
    private String name;
    private long commitsCount;
    private long mergesCount;
    private long filesChanged;
    private long linesAdded;
    private long linesRemoved;
    private Set<String> repos = new HashSet<>();

    public UserStats() {
    }

    public UserStats(String name) {
        this.name = name;
    }

    /**
     * Takes int counts but stores them in long fields; files and line counts start at zero.
     */
    public UserStats(String name, int commitsCount, int mergesCount) {
        this.name = name;
        this.commitsCount = commitsCount;
        this.mergesCount = mergesCount;
    }

    public void incCommit(int plus) {
        commitsCount += plus;
    }

    public void incMerge(int plus) {
        mergesCount += plus;
    }

    public void incFiles(int plus) {
        filesChanged += plus;
    }

    public void incLinesAdded(int plus) {
        linesAdded += plus;
    }

    public void incLinesRemoved(int plus) {
        linesRemoved += plus;
    }

    /**
     * Object.clone would share the repos set, so the copy gets a fresh HashSet holding the same
     * names.
     */
    public UserStats copy() {
        try {
            UserStats s = (UserStats) this.clone();
            if (s.repos != null) {
                s.repos = new HashSet<>(this.repos);
            }
            return s;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Mutates and returns this; other must not be null. Example: commits 3 plus 2 gives 5, and
     * repos {a} with {a,b} gives {a,b}.
     */
    public UserStats add(UserStats other) {
        commitsCount += other.commitsCount;
        mergesCount += other.mergesCount;
        filesChanged += other.filesChanged;
        linesAdded += other.linesAdded;
        linesRemoved += other.linesRemoved;
        repos.addAll(other.repos);
        return this;
    }

    @Override
    public String toString() {
        // Compact form such as "[ann]{c5,m1,f4,l+20,l-3,r:2}", where r is the number of distinct
        // repositories.
        return "[" + name + "]{" +
                "c" + commitsCount +
                ",m" + mergesCount +
                ",f" + filesChanged +
                ",l+" + linesAdded +
                ",l-" + linesRemoved
                + ",r:" + repos.size()
                + '}';
    }

    public String getName() {
        return name;
    }

    public UserStats setName(String name) {
        this.name = name;
        return this;
    }

    public long getCommitsCount() {
        return commitsCount;
    }

    public UserStats setCommitsCount(long commitsCount) {
        this.commitsCount = commitsCount;
        return this;
    }

    public long getMergesCount() {
        return mergesCount;
    }

    public UserStats setMergesCount(long mergesCount) {
        this.mergesCount = mergesCount;
        return this;
    }

    public long getFilesChanged() {
        return filesChanged;
    }

    public UserStats setFilesChanged(long filesChanged) {
        this.filesChanged = filesChanged;
        return this;
    }

    public long getLinesAdded() {
        return linesAdded;
    }

    public UserStats setLinesAdded(long linesAdded) {
        this.linesAdded = linesAdded;
        return this;
    }

    public long getLinesRemoved() {
        return linesRemoved;
    }

    public UserStats setLinesRemoved(long linesRemoved) {
        this.linesRemoved = linesRemoved;
        return this;
    }

    /**
     * Returns the live set, so callers adding names change this user's repositories.
     */
    public Set<String> getRepos() {
        return repos;
    }
}
