/*
 * Factory that always offers, with score 10, a callable that builds a new JfreechartChartService.
 */
package net.obnevex.nops.module.charts;

import net.obnevex.nuts.concurrent.NScoredCallable;

public class JFreeChartChartServiceFactory implements ChartServiceFactory{
    @Override
    public NScoredCallable<ChartService> create(ChartRequest request) {
        return NScoredCallable.of(10,()->{
            return new JfreechartChartService();
        });
    }
}
