package net.obnevex.nops.box.prj;

import net.obnevex.nops.api.NOpsBox;

/**
 * box of the configured projects, that opsets reach through NOps.of().projects()
 */
public class ProjectsBox implements NOpsBox {
}
