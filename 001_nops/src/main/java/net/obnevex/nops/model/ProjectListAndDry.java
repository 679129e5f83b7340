package net.obnevex.nops.model;

public class ProjectListAndDry extends ProjectList {
    /**
     * only show what would be done
     */
    public boolean dryOnly;
}
