/*
 * Contract for rendering one chart from a chart request.
 */
package net.obnevex.nops.box.scm.ngit.service.api;

import net.obnevex.nops.box.scm.ngit.model.ChartRequest;

public interface ChartService {
    void createChart(ChartRequest model);
}
