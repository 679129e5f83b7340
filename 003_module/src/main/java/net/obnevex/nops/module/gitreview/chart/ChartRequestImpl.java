/*
 * Presents a list of per-date user statistics in the category/item shape that ChartRequest
 * expects. Each DateStats entry is one category, labelled by its date, and each UserStats inside
 * it is one item, labelled by its name. The selected CodeMetric decides the item value, the title
 * and the output file name, so metric and data must be set before the chart reads them.
 * Configuration is done through setters that return this, so calls can be chained.
 */
package net.obnevex.nops.module.gitreview.chart;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.obnevex.nops.module.charts.ChartRequest;
import net.obnevex.nops.module.charts.ChartType;
import net.obnevex.nops.module.gitreview.model.CodeMetric;
import net.obnevex.nops.module.gitreview.model.DateStats;
import net.obnevex.nops.module.gitreview.model.UserStats;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;

public class ChartRequestImpl implements ChartRequest {

    private String output;
    private List<DateStats> data;
    private Map<String, List<String>> chartOptions;
    private ChartType chartType;
    private String titleSuffix;
    private String filePrefix;
    private CodeMetric metric;

    public String getFilePrefix() {
        return filePrefix;
    }

    public ChartRequestImpl setFilePrefix(String filePrefix) {
        this.filePrefix = filePrefix;
        return this;
    }

    @Override
    public int categoryCount() {
        return getData().size();
    }

    @Override
    public int itemsCount(int categoryIndex) {
        // Item counts are taken per category, so dates can hold different numbers of users, and
        // index always points into that date's own list.
        return getData().get(categoryIndex).getUserStats().size();
    }

    @Override
    public String categoryLabel(int index) {
        return getData().get(index).getDate();
    }

    @Override
    public long itemValue(int categoryIndex, int index) {
        // The extractor for the current metric is fetched again on every call and applied to one
        // user, e.g. with GIT_LINE_CHANGES and a user with 10 lines added and 4 removed the value
        // is 14.
        return getSupplier().apply(getData().get(categoryIndex).getUserStats().get(index));
    }

    @Override
    public String itemLabel(int categoryIndex, int index) {
        return getData().get(categoryIndex).getUserStats().get(index).getName();
    }

    @Override
    public NPath getPath() {
        // With output "out" and prefix "team" the base becomes "out/team", so GIT_COMMITS gives
        // "out/team-commits.png"; with a blank prefix it stays "out" and gives "out-commits.png".
        String fullOutput = getOutput();
        if (!NBlankable.isBlank(getFilePrefix())) {
            fullOutput += "/" + getFilePrefix();
        }
        NAssert.requireNamedNonBlank(fullOutput, "output");
        // Each metric has its own file suffix; a metric without a case here ends with a null path.
        switch (metric) {
            case GIT_LINE_CHANGES:
                return NPath.of(fullOutput + "-lines-changed.png");
            case GIT_MERGES:
                return NPath.of(fullOutput + "-lines-merges.png");
            case GIT_FILE_CHANGES:
                return NPath.of(fullOutput + "-files-merges.png");
            case GIT_COMMITS:
                return NPath.of(fullOutput + "-commits.png");
            case GIT_UPDATES:
                return NPath.of(fullOutput + "-updates.png");
        }
        return null;
    }

    public Function<UserStats, Long> getSupplier() {
        switch (metric) {
            case GIT_LINE_CHANGES:
                // Line changes count additions and removals together.
                return x -> x.getLinesAdded() + x.getLinesRemoved();
            case GIT_MERGES:
                return UserStats::getMergesCount;
            case GIT_FILE_CHANGES:
                return UserStats::getFilesChanged;
            case GIT_COMMITS:
                return UserStats::getCommitsCount;
            case GIT_UPDATES:
                // Updates add merges and commits, e.g. 3 merges and 7 commits give 10.
                return userStats -> userStats.getMergesCount() + userStats.getCommitsCount();
        }
        // A metric without a case yields 0 for every user.
        return a -> 0L;
    }

    public String getTitle() {
        CodeMetric metric = getMetric();
        NAssert.requireNamedNonBlank(metric, "metric");
        // The suffix is stripped and joined by one space only when something is left, e.g. "
        // weekly " with GIT_MERGES gives "Merges weekly".
        String ts = NStringUtils.strip(getTitleSuffix());
        if (!ts.isEmpty()) {
            ts = " " + ts;
        }
        switch (metric) {
            case GIT_LINE_CHANGES:
                return "LinesChanges" + ts;
            case GIT_MERGES:
                return "Merges" + ts;
            case GIT_FILE_CHANGES:
                return "Files Changed" + ts;
            case GIT_COMMITS:
                return "Commits" + ts;
            case GIT_UPDATES:
                return "Updates" + ts;
        }
        return "";
    }

    public String getOutput() {
        return output;
    }

    public ChartRequestImpl setOutput(String output) {
        this.output = output;
        return this;
    }

    public CodeMetric getMetric() {
        return metric;
    }

    public ChartRequestImpl setMetric(CodeMetric metric) {
        this.metric = metric;
        return this;
    }

    public String getTitleSuffix() {
        return titleSuffix;
    }

    public ChartRequestImpl setTitleSuffix(String titleSuffix) {
        this.titleSuffix = titleSuffix;
        return this;
    }

    public List<DateStats> getData() {
        return data;
    }

    public ChartRequestImpl setData(List<DateStats> data) {
        this.data = data;
        return this;
    }

    /**
     * Has the same effect as setChartOptions; both store the given map itself.
     */
    public ChartRequestImpl setOptions(Map<String, List<String>> chartOptions) {
        this.chartOptions = chartOptions;
        return this;
    }

    public Map<String, List<String>> getChartOptions() {
        return chartOptions;
    }

    public ChartRequestImpl setChartOptions(Map<String, List<String>> chartOptions) {
        this.chartOptions = chartOptions;
        return this;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public ChartRequestImpl setChartType(ChartType chartType) {
        this.chartType = chartType;
        return this;
    }
}
