/*
 * Draws a chart with JFreeChart and saves it as a PNG file. Each item label becomes a series and
 * each category label becomes a column. Bar charts get white backgrounds and palette colours,
 * while line and area charts keep JFreeChart's default look. Every type gets whole-number ticks on
 * its value axis.
 */
package net.obnevex.nops.module.charts;

import java.awt.BasicStroke;
import java.awt.Color;
import java.io.File;
import java.io.IOException;

import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NExceptions;

import org.jfree.chart.ChartColor;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

public class JfreechartChartService implements ChartService {

    /**
     * Holds 30 colours. getColorForSeries cycles through them, so series 30 reuses the first one.
     */
    static Color[] PALETTE = new Color[]{
            new Color(255, 85, 85),   // Red Light
            new Color(85, 85, 255),   // Blue Light
            new Color(85, 255, 85),   // Green Light
            new Color(255, 85, 255),  // Magenta Light
            new Color(85, 255, 255),  // Cyan Light
            Color.PINK,
            Color.GRAY,
            ChartColor.DARK_RED,
            ChartColor.DARK_BLUE,
            ChartColor.DARK_GREEN,
            ChartColor.DARK_MAGENTA,
            ChartColor.DARK_CYAN,
            Color.DARK_GRAY,
            ChartColor.LIGHT_RED,
            ChartColor.LIGHT_BLUE,
            ChartColor.LIGHT_GREEN,
            ChartColor.LIGHT_MAGENTA,
            ChartColor.LIGHT_CYAN,
            Color.LIGHT_GRAY,
            ChartColor.VERY_DARK_RED,
            ChartColor.VERY_DARK_BLUE,
            ChartColor.VERY_DARK_GREEN,
            ChartColor.VERY_DARK_MAGENTA,
            ChartColor.VERY_DARK_CYAN,
            ChartColor.VERY_LIGHT_RED,
            ChartColor.VERY_LIGHT_BLUE,
            ChartColor.VERY_LIGHT_GREEN,
            ChartColor.VERY_LIGHT_YELLOW,
            ChartColor.VERY_LIGHT_MAGENTA,
            ChartColor.VERY_LIGHT_CYAN
    };

    @Override
    public void createChart(ChartRequest request) {
        String title = request.getTitle();
        NPath path = request.getPath();
        DefaultCategoryDataset dataset = new DefaultCategoryDataset();
        int categoryCount = request.categoryCount();
        int maxItems = 0;
        for (int i = 0; i < categoryCount; i++) {
            String categoryLabel = request.categoryLabel(i);
            int itemsCount = request.itemsCount(i);
            for (int x = 0; x < itemsCount; x++) {
                String itemLabel = request.itemLabel(i, x);
                long value = request.itemValue(i, x);
                // The item label is the row key and the category label the column key. The same
                // item label in several categories forms one series across those columns.
                dataset.addValue(value, itemLabel, categoryLabel);
            }
            maxItems = Math.max(maxItems, itemsCount);
        }
        // A null chart type falls back to BARS.
        ChartType chartType = (request.getChartType() == null ? ChartType.BARS : request.getChartType());
        JFreeChart chart;
        switch (chartType) {
            case BARS: {
                // The axis labels "Date" and "Count" are fixed whatever the request holds. The
                // three booleans turn on the legend and tooltips and leave URLs off.
                chart = ChartFactory.createBarChart(title, "Date", "Count", dataset,
                        PlotOrientation.VERTICAL, true, true, false);
                chart.setBackgroundPaint(Color.WHITE);
                final CategoryPlot plot = (CategoryPlot) chart.getPlot();
                plot.setBackgroundPaint(Color.WHITE);
                plot.setDomainGridlinePaint(Color.LIGHT_GRAY);
                plot.setRangeGridlinePaint(Color.LIGHT_GRAY);

                BarRenderer renderer = (BarRenderer) plot.getRenderer();
                // There is one series per distinct item label, as dataset rows.
                for (int i = 0; i < dataset.getRowCount(); i++) {
                    renderer.getSeriesPaint(i);
                    // For series 32, 32 % 30 = 2 picks the light green. Its outline is that colour
                    // made darker.
                    renderer.setSeriesPaint(i, getColorForSeries(i));
                    renderer.setSeriesOutlinePaint(i, getColorForSeries(i).darker());
                    renderer.setDefaultOutlineStroke(new BasicStroke(4.0f));
                }
                renderer.setDrawBarOutline(true);
                break;
            }
            case LINES: {
                chart = ChartFactory.createLineChart(
                        title,
                        "Date", "Count", dataset,
                        PlotOrientation.VERTICAL, true, true, false);
                break;
            }
            case AREAS: {
                chart = ChartFactory.createAreaChart(
                        title,
                        "Date", "Count", dataset,
                        PlotOrientation.VERTICAL, true, true, false);
                break;
            }
            // Reached only if ChartType gains a constant with no case here.
            default: {
                throw new IllegalArgumentException("unsupported");
            }
        }
        CategoryPlot categoryPlot = chart.getCategoryPlot();
        NumberAxis rangeAxis = (NumberAxis) categoryPlot.getRangeAxis();
        // Integer tick units keep the value axis from showing fractions, which suits the long
        // values.
        rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

        try {
            File file = path.toFile().get();
            // A bare file name has no parent. Otherwise missing folders are created first, because
            // saving does not create them.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // Writes the chart at a fixed size of 1280 by 720 pixels.
            ChartUtils.saveChartAsPNG(file, chart, 1280, 720);
        } catch (IOException e) {
            // The checked IOException is rethrown unchecked, with NExceptions' message and the
            // original as the cause.
            throw new RuntimeException(NExceptions.getErrorMessage(e), e);
        }
    }

    /**
     * The modulo wraps any non-negative index into the palette.
     */
    private static Color getColorForSeries(int seriesIndex) {
        return PALETTE[seriesIndex % PALETTE.length];
    }
}
