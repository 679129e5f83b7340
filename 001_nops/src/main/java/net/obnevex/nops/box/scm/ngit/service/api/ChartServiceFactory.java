/*
 * Offers a scored, lazily built chart service for a request, so callers can pick the best one.
 */
package net.obnevex.nops.box.scm.ngit.service.api;

import net.obnevex.nops.box.scm.ngit.model.ChartRequest;
import net.obnevex.nuts.concurrent.NScoredCallable;

public interface ChartServiceFactory {
    NScoredCallable<ChartService> create(ChartRequest model);
}
