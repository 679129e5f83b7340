/*
 * Plugin component that offers a scored way to build a ChartService for a request.
 */
package net.obnevex.nops.module.charts;

import net.obnevex.nuts.concurrent.NScoredCallable;
import net.obnevex.nuts.spi.NComponent;

public interface ChartServiceFactory extends NComponent {
    NScoredCallable<ChartService> create(ChartRequest request);
}
