/*
 * Lists the Git activity measures: line, file, commit, merge and update counts.
 */
package net.obnevex.nops.module.gitreview.model;

public enum CodeMetric {
    GIT_LINE_CHANGES,
    GIT_FILE_CHANGES,
    GIT_COMMITS,
    GIT_MERGES,
    GIT_UPDATES,
}
