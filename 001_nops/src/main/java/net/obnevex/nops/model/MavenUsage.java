package net.obnevex.nops.model;

import net.obnevex.nuts.artifact.NId;

/**
 * a maven id used by a project, and the version it is used as
 */
public class MavenUsage {
    public NId used;
    public NId usedIn;
    public NId usedAs;
}
