package net.obnevex.nops.model;

/**
 * how a project is built
 */
public enum ProjectKind {
    MAVEN,
    UNKNOWN,
}
