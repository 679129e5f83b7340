/*
 * Predicate telling whether a project belongs to a selection.
 */
package net.obnevex.nops.box.prj;

import net.obnevex.nops.model.NProject;

public interface NProjectFilter {
    boolean acceptProject(NProject project);
}
