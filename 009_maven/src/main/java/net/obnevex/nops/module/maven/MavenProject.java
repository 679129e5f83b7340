/*
 * Holds a project's user name, folder path and the top-level NProject it belongs to, and works out
 * at construction whether that path is the top-level folder itself.
 */
package net.obnevex.nops.module.maven;

import net.obnevex.nops.model.NProject;
import net.obnevex.nuts.io.NPath;

public class MavenProject {
    private NProject topLevelProjectBuildInfo;
    private boolean topLevel;
    private String projectUserName;
    private NPath path;

    public MavenProject(String projectUserName, NPath path, NProject topLevelProjectBuildInfo) {
        this.projectUserName = projectUserName;
        this.topLevelProjectBuildInfo = topLevelProjectBuildInfo;
        this.path = path;
        // True when no top-level info is given, or when its folder equals the path's string form;
        // a null path is compared as null.
        this.topLevel=topLevelProjectBuildInfo==null ||
                topLevelProjectBuildInfo.folder.equals(path==null?null: path.toString());
    }

    public String getProjectUserName() {
        return projectUserName;
    }

    public NPath getPath() {
        return path;
    }
}
