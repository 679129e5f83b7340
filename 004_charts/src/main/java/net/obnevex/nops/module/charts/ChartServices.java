/*
 * Static entry point: picks a ChartServiceFactory for the request through the NOps Java class
 * loader, then builds a service and draws the chart.
 */
package net.obnevex.nops.module.charts;

import net.obnevex.nops.NOps;
import net.obnevex.nuts.io.NServiceLoader;

public class ChartServices {

    public static void createChart(ChartRequest request) {
        // loadBest receives the request, so factories are chosen per request, and get() takes that
        // choice.
        ChartServiceFactory chartServiceFactory = NServiceLoader.of(ChartServiceFactory.class, ChartRequest.class, NOps.of().javaClassloader())
                .loadBest(request)
                .get();
        ChartService chartService = chartServiceFactory.create(request).call();
        chartService.createChart(request);
    }

}
