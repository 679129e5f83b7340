package net.obnevex.nops.model;

public class ProjectListAndVersionInc extends ProjectListAndDry {
    /**
     * index of the version number to increment, -1 for the last
     */
    public int versionIncPosition = -1;
}
