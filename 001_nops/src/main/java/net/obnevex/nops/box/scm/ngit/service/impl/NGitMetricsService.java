/*
 * Runs a commit-metrics pass over one or more repositories and writes grouped data files and
 * charts. The constructor registers the SCM and chart factories. For each repository, run asks
 * every SCM factory for a scored candidate and builds the best one. A progress runner then
 * prepares the output folder and groupings, fetches every repository into one shared DatesStats,
 * filters users, applies synonyms, cleans up each provider and finally charts the merged data.
 * Charting repeats for the whole data set and for each user, once per grouping and once per code
 * metric.
 */
package net.obnevex.nops.box.scm.ngit.service.impl;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.obnevex.nops.box.scm.ngit.model.ChartRequest;
import net.obnevex.nops.box.scm.ngit.model.CodeMetric;
import net.obnevex.nops.box.scm.ngit.model.DateMode;
import net.obnevex.nops.box.scm.ngit.model.DateStats;
import net.obnevex.nops.box.scm.ngit.model.DatesStats;
import net.obnevex.nops.box.scm.ngit.model.GitMetricsRequest;
import net.obnevex.nops.box.scm.ngit.model.RepositoryModel;
import net.obnevex.nops.box.scm.ngit.model.SimpleNameFilter;
import net.obnevex.nops.box.scm.ngit.model.UserStats;
import net.obnevex.nops.box.scm.ngit.service.api.ChartService;
import net.obnevex.nops.box.scm.ngit.service.api.ChartServiceFactory;
import net.obnevex.nops.box.scm.ngit.service.api.ScmProvider;
import net.obnevex.nops.box.scm.ngit.service.api.ScmProviderFactory;
import net.obnevex.nops.box.scm.ngit.service.impl.chart.JFreeChartChartServiceFactory;
import net.obnevex.nops.box.scm.ngit.service.impl.scm.BitBucketScmProviderFactory;
import net.obnevex.nops.box.scm.ngit.service.impl.scm.GitFolderScmProviderFactory;
import net.obnevex.nops.box.scm.ngit.service.impl.scm.GitLocalScmProvider;
import net.obnevex.nops.box.scm.ngit.service.impl.scm.GitLocalScmProviderFactory;
import net.obnevex.nops.box.scm.ngit.service.impl.scm.GithubScmProviderFactory;
import net.obnevex.nops.util.NOpsUtils;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.concurrent.NScoredCallable;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NProgressRunner;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NScorable;
import net.obnevex.nuts.util.NStringUtils;

public class NGitMetricsService {
    private final GitLocalScmProvider gitService = new GitLocalScmProvider();
    private final List<ScmProviderFactory> scmProviderFactories = new ArrayList<>();
    private final List<ChartServiceFactory> chartProviderFactories = new ArrayList<>();

    /**
     * Only providers registered here are considered when run and generate0 choose by score, so a
     * new SCM or chart backend must be added in this list.
     */
    public NGitMetricsService() {
        scmProviderFactories.add(new GitLocalScmProviderFactory());
        scmProviderFactories.add(new BitBucketScmProviderFactory());
        scmProviderFactories.add(new GithubScmProviderFactory());
        scmProviderFactories.add(new GitFolderScmProviderFactory());

        chartProviderFactories.add(new JFreeChartChartServiceFactory());
    }

    /**
     * Pairs a repository with the provider chosen for it, so the fetch and cleanup steps use the
     * same provider instance.
     */
    private static class RepositoryModelAndProvider {
        RepositoryModel model;
        ScmProvider provider;

        public RepositoryModelAndProvider(RepositoryModel model, ScmProvider provider) {
            this.model = model;
            // Overwrites the caller's repository id with a fresh random UUID each time a pair is
            // built.
            this.model.setId(UUID.randomUUID().toString());
            this.provider = provider;
        }
    }


    public void run(GitMetricsRequest model) {
        // Checks only the shape of a date: a value with month 13 matches the pattern and is
        // rejected later by LocalDate.parse.
        String dateFormatRegex = "\\d{4}-\\d{2}-\\d{2}";
        if (NApp.of().isExecMode()) {
            if (!NBlankable.isBlank(model.getFrom()) && !Pattern.matches(dateFormatRegex, model.getFrom())) {
                throw new NIllegalArgumentException(NMsg.ofC("Starting Date should be in the format of YEAR-MONTH-DAY"));
            }
            if (!NBlankable.isBlank(model.getTo()) && !Pattern.matches(dateFormatRegex, model.getTo())) {
                throw new NIllegalArgumentException(NMsg.ofC("Finish Date should be in the format of YEAR-MONTH-DAY"));
            }
            if (model.getRepositories().isEmpty()) {
                throw new NIllegalArgumentException(NMsg.ofC("No repository(ies) were provided."));
            }
        }
        // A local holder lets the lambdas below read and reassign shared state such as folder,
        // groupBy and all, which plain captured locals cannot, since those must be effectively
        // final.
        class Ctx {
            String folder;
            List<RepositoryModel> repositories = model.getRepositories();
            List<RepositoryModelAndProvider> dataInfo = new ArrayList<>();
            /**
             * Blank bounds become null and are passed to each provider unchanged. Trimming lets
             * surrounding spaces through the check above.
             */
            LocalDate dayOne = NBlankable.isBlank(model.getFrom()) ? null : LocalDate.parse(model.getFrom().trim());
            LocalDate dayTwo = NBlankable.isBlank(model.getTo()) ? null : LocalDate.parse(model.getTo().trim());
            SimpleNameFilter userFilter = new SimpleNameFilter(model.getIncludedUsers(), model.getExcludedUsers(), model.getSynonyms());
            DatesStats all = new DatesStats(DateMode.DATE);
            /**
             * May be null or hold nulls and repeats; the first progress step normalizes it.
             */
            DateMode[] groupBy = model.getGroupBy();
        }
        Ctx ctx = new Ctx();
        // Each factory scores the repository, and the best candidate's callable builds the
        // provider. This runs before any progress step, so any failure in selection comes before
        // the output folder is touched.
        ctx.dataInfo =
                ctx.repositories.stream()
                        .map(r -> {
                            return new RepositoryModelAndProvider(r, NScorable.query()
                                    .withName(NMsg.ofC("Missing provider %s",r))
                                    .fromStream(scmProviderFactories.stream().map(x -> x.create(r))).getBest()
                                    .map(x -> x.call()).get()
                            );
                        }).collect(Collectors.toList());

        // Tasks are only queued here, in order, and they execute when h.run() is called at the
        // end.
        NProgressRunner h = NProgressRunner.of();
        h.add(cc -> {
            ctx.folder = NStringUtils.firstNonBlank(model.getOutputFolder(), "_git_stat_png");
            // Prepares the same folder that generate0 derives from the output folder or the same
            // default, so the two defaults must stay equal.
            NPath.of(ctx.folder).ensureEmptyDirectory();
            if (ctx.groupBy == null) {
                ctx.groupBy = new DateMode[]{DateMode.DATE};
            }
            // Drops nulls and duplicates: [DATE, null, ALL, DATE] becomes [DATE, ALL]. If nothing
            // remains, DATE is used again.
            ctx.groupBy = Arrays.stream(ctx.groupBy).filter(x -> x != null).distinct().toArray(DateMode[]::new);
            if (ctx.groupBy.length == 0) {
                ctx.groupBy = new DateMode[]{DateMode.DATE};
            }
        }, 0.2);
        for (RepositoryModelAndProvider d : ctx.dataInfo) {
            h.add(() -> {
                // Every fetch adds into the shared ctx.all. The user filter is handed to the
                // provider here and applied again to the merged data in the next step.
                ctx.all.addAll(d.provider.fetchInfo(ctx.dayOne, ctx.dayTwo, d.model, ctx.userFilter));
            }, 1);
        }
        // Replaces ctx.all with the filtered result and then applies the request's synonyms. Later
        // tasks see the new value because they read it through ctx.
        h.add(() -> ctx.all = ctx.all.filterUsers(ctx.userFilter).applySynonyms(model.getSynonyms()), 1);
        for (RepositoryModelAndProvider d : ctx.dataInfo) {
            // Cleanup is queued after every fetch and the filter step, and it uses the same model
            // each provider fetched with.
            h.add(() -> d.provider.cleanup(d.model), 0.5);
        }
        // ctx.all and ctx.groupBy are read when this task runs, not when it is queued, so it gets
        // the filtered data and the normalized groupings.
        h.add(() -> generateChartsAllGroups(model, ctx.all, ctx.groupBy), 0.5);
        h.run();
    }

    /**
     * Queues one chart pass per grouping for the whole data set into the "main" subfolder. It then
     * queues one pass per user and grouping from that user's retained stats, and runs them all.
     */
    private void generateChartsAllGroups(GitMetricsRequest model, DatesStats all, DateMode[] groupBy) {
        class Ctx {
            DatesStats all;
            DateMode[] groupBy;
        }

        Ctx ctx = new Ctx();
        ctx.all = all;
        ctx.groupBy = groupBy;
        // Users are taken from data that is already filtered, so excluded users get no folder.
        Set<String> allUsers = ctx.all.findUsers();
        NProgressRunner p = NProgressRunner.of();
        for (DateMode gb : ctx.groupBy) {
            p.add(() -> generate0(model, ctx.all, gb
                            , "main"
                            , null
                            , null
                    )
                    , 1);
        }

        for (String u : allUsers) {
            // Computed once per user, outside the grouping loop, and shared by that user's tasks.
            // generate0 copies it before grouping, so those tasks do not disturb one another.
            DatesStats uds = ctx.all.retainUser(u);
            for (DateMode gb : ctx.groupBy) {
                p.add(() ->
                                generate0(model, uds, gb
                                        , NOpsUtils.keyOf(u.trim())
                                        , u
                                        , "By " + u
                                )
                );
            }
        }
        p.run();
    }

    /**
     * Writes one TSON data file and one chart per selected metric, all under folder/userFolder
     * with a shared file prefix.
     */
    private void generate0(GitMetricsRequest model, DatesStats datasets, DateMode gb,
                           String userFolder, String fileOtherPrefix, String titleSuffix) {

        // Works on a copy, so grouping and sorting cannot change the instance that other queued
        // tasks share.
        datasets = datasets.copy();
        datasets = datasets.groupBy(gb).sort();
        String folder = NStringUtils.firstNonBlank(model.getOutputFolder(), "_git_stat_png");
        if (!NStringUtils.isEmpty(userFolder)) {
            folder = NStringUtils.pjoin("/", folder, userFolder);
        }
        // For a user task, the kebab-cased user name goes between the configured prefix and the
        // grouping key. For the main task that part is null.
        String prefix = NStringUtils.firstNonBlank(model.getOutputFilePrefix()).trim();
        // the group mode is always part of the file name so that each grouping gets its own files
        prefix = NStringUtils.pjoin("-",prefix,
                        NBlankable.isBlank(fileOtherPrefix) ? null : NNameFormat.LOWER_KEBAB_CASE.format(fileOtherPrefix.trim()),
                NOpsUtils.keyOf(gb.name())
        );
        // ALL gives "(All)" and any other mode gives "Per " plus its title-cased name. A user task
        // puts "By <user>" in front of it.
        String titleSuffix0 = (gb == DateMode.ALL) ? "(All)" : ("Per " + NNameFormat.TITLE_CASE.format(gb.name()));
        if (!NBlankable.isBlank(titleSuffix)) {
            titleSuffix0 = NStringUtils.trim(titleSuffix) + " " + titleSuffix0;
        }
        // The data file sits beside the charts as <prefix>-data.tson. mkdirs creates a user's
        // subfolder the first time it is needed.
        File tsonFile = new File(folder + "/" + prefix + "-data.tson");
        tsonFile.getParentFile().mkdirs();
        NElementWriter.ofTson().write(datasets, tsonFile);
        NOut.println(NMsg.ofC("write %s", tsonFile));

        // A null selection, or one with only null entries, falls back to every CodeMetric.
        // Otherwise null entries are dropped and the rest are kept in order.
        CodeMetric[] codeMetrics = model.getCodeMetrics();
        if (codeMetrics == null) {
            codeMetrics = CodeMetric.values();
        }
        codeMetrics = Arrays.stream(codeMetrics).filter(x -> x != null).toArray(CodeMetric[]::new);
        if(codeMetrics.length==0){
            codeMetrics = CodeMetric.values();
        }

        for (CodeMetric codeMetric : codeMetrics) {
            // Every metric's chart gets the same output base of folder/prefix, so the chart
            // service must tell the metrics apart in its file names.
            ChartRequest chartRequest = new ChartRequest()
                    .setOutput(folder + "/" + prefix)
                    .setOptions(model.getChartOptions())
                    .setChartType(model.getChartType())
                    .setTitleSuffix(titleSuffix0)
                    .setData(datasets.dates())
                    .setMetric(codeMetric);
            // The chart backend is chosen by score for each metric from the registered factories.
            ChartService chartService = NScorable.query()
                    .withName(NMsg.ofC("ChartService"))
                    .fromStream(chartProviderFactories.stream().map(x -> x.create(chartRequest))).getBest()
                    .map(NScoredCallable::call).get();
            chartService.createChart(chartRequest);
        }
    }

    /**
     * Adds commit and merge counts from tempJsonModel into finalJSONModel in place, matching by
     * equal date and then by equal user name. If final has user A on some date with 3 commits and
     * 1 merge, and temp has A on that date with 2 and 0, A ends at 5 and 1. Dates or users missing
     * from final are skipped, not appended.
     */
    private void mergeJson(List<DateStats> tempJsonModel, List<DateStats> finalJSONModel) {
        for (DateStats tempModel : tempJsonModel) {
            DateStats matchingFinalModel = finalJSONModel.stream()
                    .filter(finalModel -> finalModel.getDate().equals(tempModel.getDate()))
                    .findFirst()
                    .orElse(null);

            if (matchingFinalModel != null) {
                for (UserStats tempCountModel : tempModel.getUserStats()) {
                    Optional<UserStats> matchingFinalCountModel = matchingFinalModel.getUserStats().stream()
                            .filter(finalCountModel -> finalCountModel.getName().equals(tempCountModel.getName()))
                            .findFirst();

                    matchingFinalCountModel.ifPresent(finalCountModel -> {
                        finalCountModel.setCommitsCount(finalCountModel.getCommitsCount() + tempCountModel.getCommitsCount());
                        finalCountModel.setMergesCount(finalCountModel.getMergesCount() + tempCountModel.getMergesCount());
                    });
                }
            }
        }
    }


}
