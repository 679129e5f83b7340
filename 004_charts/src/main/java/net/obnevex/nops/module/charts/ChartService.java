/*
 * Draws the chart that a request describes.
 */
package net.obnevex.nops.module.charts;

public interface ChartService {
    void createChart(ChartRequest request);
}
