/*
 * Read-only description of a chart to draw: its title, its output path, its chart type, and values
 * stored as labelled items grouped under labelled categories.
 */
package net.obnevex.nops.module.charts;

import net.obnevex.nuts.io.NPath;

public interface ChartRequest {
    String getTitle();
    NPath getPath();
    ChartType getChartType();
    int categoryCount();
    String categoryLabel(int index);
    int itemsCount(int categoryIndex);
    long itemValue(int categoryIndex,int index);
    String itemLabel(int categoryIndex,int index);
}
