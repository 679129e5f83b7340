package net.obnevex.nops.module.gitreview.model;

/**
 * Lifecycle of a ReviewRecord; records start PENDING.
 */
public enum ReviewStatus {
    REVIEWED,
    PENDING
}
