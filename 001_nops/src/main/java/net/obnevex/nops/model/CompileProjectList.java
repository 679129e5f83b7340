package net.obnevex.nops.model;

/**
 * ids of compilable projects, none for all
 */
public class CompileProjectList {
    public String[] projects;
}
