package net.obnevex.nops.model;

/**
 * project ids or @tags, none for all
 */
public class ProjectList {
    public String[] projects;
}
