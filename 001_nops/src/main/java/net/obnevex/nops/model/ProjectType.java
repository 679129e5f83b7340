package net.obnevex.nops.model;

/**
 * where a project comes from
 */
public enum ProjectType {
    GITHUB,
    UNDEFINED,
}
