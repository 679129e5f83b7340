/*
 * Collects per-date, per-user commit statistics from one or more repositories and writes them out
 * as TSON data files and charts. run validates the request in exec mode and picks a provider for
 * each repository from the registered factories. It then adds steps to a progress runner in this
 * order: prepare the output folder and group-by modes, fetch every repository's stats into one
 * shared DatesStats, filter users and apply synonyms, clean up each provider, and generate output.
 * generateChartsAllGroups fans out one output set for all users and one per user for every
 * group-by mode. generate0 writes each set as a data file plus one chart per code metric.
 */
package net.obnevex.nops.module.gitreview.git;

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

import net.obnevex.nops.module.charts.ChartRequest;
import net.obnevex.nops.module.charts.ChartServices;
import net.obnevex.nops.module.git.NopsGitConf;
import net.obnevex.nops.module.git.Synonyms;
import net.obnevex.nops.module.gitreview.api.ScmProvider;
import net.obnevex.nops.module.gitreview.api.ScmProviderFactory;
import net.obnevex.nops.module.gitreview.chart.ChartRequestImpl;
import net.obnevex.nops.module.gitreview.model.CodeMetric;
import net.obnevex.nops.module.gitreview.model.DateMode;
import net.obnevex.nops.module.gitreview.model.DateStats;
import net.obnevex.nops.module.gitreview.model.DatesStats;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nops.module.gitreview.model.UserStats;
import net.obnevex.nops.module.gitreview.util.BitBucketScmProviderFactory;
import net.obnevex.nops.module.gitreview.util.GitFolderScmProviderFactory;
import net.obnevex.nops.module.gitreview.util.GitLocalScmProvider;
import net.obnevex.nops.module.gitreview.util.GitLocalScmProviderFactory;
import net.obnevex.nops.module.gitreview.util.GithubScmProviderFactory;
import net.obnevex.nops.util.NOpsUtils;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NProgressRunner;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NScorable;
import net.obnevex.nuts.util.NStream;
import net.obnevex.nuts.util.NStringUtils;

public class NGitMetricsService {

    private final GitLocalScmProvider gitService = new GitLocalScmProvider();
    /**
     * Factories consulted for every repository in run; each may offer a scored candidate, and the
     * best candidate supplies the provider.
     */
    private final List<ScmProviderFactory> scmProviderFactories = new ArrayList<>();

    public NGitMetricsService() {
        scmProviderFactories.add(new GitLocalScmProviderFactory());
        scmProviderFactories.add(new BitBucketScmProviderFactory());
        scmProviderFactories.add(new GithubScmProviderFactory());
        scmProviderFactories.add(new GitFolderScmProviderFactory());
    }

    /**
     * Pairs a repository with the provider chosen for it, so the same provider is used for both
     * fetching and cleanup.
     */
    private static class RepositoryModelAndProvider {

        RepositoryModel model;
        ScmProvider provider;

        public RepositoryModelAndProvider(RepositoryModel model, ScmProvider provider) {
            this.model = model;
            // Each wrapping assigns a fresh random id, overwriting any id already on the
            // repository model, which is the caller's own object.
            this.model.setId(UUID.randomUUID().toString());
            this.provider = provider;
        }
    }

    public void run(final GitMetricsRequest model) {

        // Only the shape is checked, and the whole string must match, so an out-of-range month
        // passes here and fails later in LocalDate.parse, while surrounding spaces fail here even
        // though Ctx trims them.
        String dateFormatRegex = "\\d{4}-\\d{2}-\\d{2}"; // (0-9)(0-9)(0-9)(0-9)-(0-9)(0-9)-(0-9)(0-9)

        // These checks run only in exec mode; otherwise a malformed date first fails when Ctx
        // parses it.
        if (NApp.of().isExecMode()) {
            if (!NBlankable.isBlank(model.getFrom())) {
                if (!Pattern.matches(dateFormatRegex, model.getFrom())) {
                    throw new NIllegalArgumentException(NMsg.ofC("Starting Date should be in the format of YEAR-MONTH-DAY"));
                }
            }

            if (!NBlankable.isBlank(model.getTo())) {
                if (!Pattern.matches(dateFormatRegex, model.getTo())) {
                    throw new NIllegalArgumentException(NMsg.ofC("Finish Date should be in the format of YEAR-MONTH-DAY"));
                }
            }

            if (model.getRepositories().isEmpty()) {
                throw new NIllegalArgumentException(NMsg.ofC("No repository(ies) were provided."));
            }
        }


        // The same Synonyms instance feeds both the user filter and the later applySynonyms step,
        // so matching and merging use one mapping.
        Synonyms synonyms = model.getSynonyms() != null ? model.getSynonyms() : NopsGitConf.of().getGitUserSynonyms();
        // Lambdas cannot reassign local variables, so state that later steps replace, such as
        // folder, all and groupBy, is kept in fields of this local object.
        class Ctx {

            String folder;
            List<RepositoryModel> repositories = model.getRepositories();
            List<RepositoryModelAndProvider> dataInfo = new ArrayList<>();
            /**
             * A blank bound becomes null and is passed as such to fetchInfo.
             */
            LocalDate dayOne = NBlankable.isBlank(model.getFrom()) ? null : LocalDate.parse(model.getFrom().trim());
            LocalDate dayTwo = NBlankable.isBlank(model.getTo()) ? null : LocalDate.parse(model.getTo().trim());
            /**
             * The constructor throws when both included and excluded users are given, so such a
             * request fails before any provider is chosen.
             */
            SimpleNameFilter userFilter = new SimpleNameFilter(model.getIncludedUsers(), model.getExcludedUsers(), synonyms);
            /**
             * One accumulator is shared by all repositories, and each fetch step adds its results
             * to it.
             */
            DatesStats all = new DatesStats(DateMode.DATE);
            DateMode[] groupBy = model.getGroupBy();
        }
        Ctx ctx = new Ctx();

        // Provider selection runs eagerly here, before any progress step, so a repository without
        // a provider stops the run before the output folder is touched.
        ctx.dataInfo = ctx.repositories.stream().map(r -> {
            ScmProvider sp = NScorable.query().withName(NMsg.ofC("Missing provider %s", r))
                    .fromStream(scmProviderFactories.stream()
                            .map(x -> x.create(r))
                    ).best().map(x -> x.call()
                    ).get();
            return new RepositoryModelAndProvider(r, sp);
        }).collect(Collectors.toList());

        // Steps are only queued by add and run in one go by h.run(), and the number passed with
        // each step is its weight.
        NProgressRunner h = NProgressRunner.of();
        h.add(cc -> {

            // Blank or missing output folder falls back to "_git_stat_png".
            ctx.folder = NStringUtils.firstNonBlankStrippedToNull(model.getOutputFolder(), "_git_stat_png");
            NPath.of(ctx.folder).ensureEmptyDirectory();

            // Normalises the modes. A null array, or one holding only nulls, becomes DATE;
            // otherwise nulls and duplicates are dropped, so {DATE, null, DATE} becomes {DATE}.
            if (ctx.groupBy == null) {
                ctx.groupBy = new DateMode[]{DateMode.DATE};
            }
            ctx.groupBy = Arrays.stream(ctx.groupBy).filter(x -> x != null).distinct().toArray(DateMode[]::new);
            if (ctx.groupBy.length == 0) {
                ctx.groupBy = new DateMode[]{DateMode.DATE};
            }
        }, 0.2);
        // The loop variable is a new variable in each iteration, so every queued lambda keeps its
        // own repository and provider.
        for (RepositoryModelAndProvider d : ctx.dataInfo) {
            h.add(() -> {
                ctx.all.addAll(d.provider.fetchInfo(ctx.dayOne, ctx.dayTwo, d.model, ctx.userFilter));
            }, 1);
        }
        // Must follow all fetch steps and precede chart generation; ctx.all is replaced, not
        // changed in place.
        h.add(() -> ctx.all = ctx.all.filterUsers(ctx.userFilter).applySynonyms(synonyms), 1);
        // Cleanup is queued after aggregation, so the fetched data is already held in ctx.all.
        for (RepositoryModelAndProvider d : ctx.dataInfo) {
            h.add(() -> d.provider.cleanup(d.model), 0.5);
        }
        // The lambda reads ctx.folder, ctx.all and ctx.groupBy when it runs, so it sees the values
        // set by the earlier steps; the copy keeps the resolved folder off the caller's request.
        h.add(() -> generateChartsAllGroups(model.copy().setOutputFolder(ctx.folder), ctx.all, ctx.groupBy), 0.5);
        h.run();
    }

    private void generateChartsAllGroups(final GitMetricsRequest model, DatesStats all, DateMode[] groupBy) {
        class Ctx {

            DatesStats all;
            DateMode[] groupBy;
        }
        Ctx ctx = new Ctx();
        ctx.all = all;
        ctx.groupBy = groupBy;
        // Users are taken after filtering and synonym merging, so each merged identity gets one
        // output folder.
        Set<String> allUsers = ctx.all.findUsers();
        // generate charts for all users, then per user
        NProgressRunner p = NProgressRunner.of();
        // One step per mode renders every user together under the "all" subfolder, with no user
        // prefix or title.
        for (DateMode gb : ctx.groupBy) {
            p.add(() -> {
                GitMetricsRequest m = model.copy();
                m.setOutputFolder(m.getOutputFolder() + "/all");
                generate0(m, ctx.all, gb, null, null);
            }, 1);
        }
        for (String u : allUsers) {
            // The per-user subset is computed now, while queuing, and is shared by that user's
            // steps for every mode.
            DatesStats uds = ctx.all.retainUser(u);
            for (DateMode gb : ctx.groupBy) {
                p.add(() -> {
                    GitMetricsRequest m = model.copy();
                    // The folder uses the key of the trimmed name, while the untrimmed name is
                    // passed on and trimmed inside generate0.
                    m.setOutputFolder(m.getOutputFolder() + "/by-user/" + NOpsUtils.keyOf(u.trim()));
                    generate0(m, uds, gb, u, "By " + u);
                });
            }
        }
        p.run();
    }

    private void generate0(GitMetricsRequest model, DatesStats datasets, DateMode gb, String fileOtherPrefix, String titleSuffix) {
        // Grouping and sorting act on the result of copy() rather than on the passed instance,
        // which other steps pass again for other modes.
        datasets = datasets.copy();
        datasets = datasets.groupBy(gb).sort();
        String folder = NStringUtils.firstNonBlankStrippedToNull(model.getOutputFolder(), "_git_stat_png");
        String prefix = NStringUtils.strip(model.getOutputFilePrefix());
        // the date mode is always in the prefix, so the outputs of several modes do not overwrite each other
        prefix = NStringUtils.pjoin("-", prefix,
                NBlankable.isBlank(fileOtherPrefix) ? null : NNameFormat.LOWER_KEBAB_CASE.format(fileOtherPrefix.trim()),
                NOpsUtils.keyOf(gb.name())
        );
        // ALL gives "(All)"; any other mode gives "Per " plus its title-cased name, and a per-user
        // call prepends "By <user>".
        String titleSuffix0 = gb == DateMode.ALL ? "(All)" : "Per " + NNameFormat.TITLE_CASE.format(gb.name());
        if (!NBlankable.isBlank(titleSuffix)) {
            titleSuffix0 = NStringUtils.strip(titleSuffix) + " " + titleSuffix0;
        }
        // Data goes to "<folder>/data/<prefix>-data.tson", while charts go to "<folder>/images"
        // under the same prefix.
        File tsonFile = new File(folder + "/data/" + prefix + "-data.tson");
        NElementWriter.ofTson().write(datasets, tsonFile);
        NOut.println(NMsg.ofC("write %s", tsonFile));
        // Same normalisation as the modes: null, or only nulls, means every CodeMetric. Duplicates
        // are not removed, so a repeated metric is charted again.
        CodeMetric[] codeMetrics = model.getCodeMetrics();
        if(codeMetrics==null){
            codeMetrics=CodeMetric.values();
        }
        codeMetrics = NStream.ofArray(codeMetrics).nonNull().toArray(CodeMetric[]::new);
        if(codeMetrics.length==0){
            codeMetrics=CodeMetric.values();
        }
        // One chart per metric, each built from the grouped, sorted dates and the request's chart
        // type and options.
        for (CodeMetric codeMetric : codeMetrics) {
            ChartRequest chartRequest = new ChartRequestImpl()
                    .setOutput(folder + "/images")
                    .setFilePrefix(prefix)
                    .setOptions(model.getChartOptions())
                    .setChartType(model.getChartType())
                    .setTitleSuffix(titleSuffix0)
                    .setData(datasets.dates())
                    .setMetric(codeMetric);
            ChartServices.createChart(chartRequest);
        }
    }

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
