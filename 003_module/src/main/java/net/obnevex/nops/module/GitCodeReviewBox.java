/*
 * Gathers Git changes for configured projects over a date range, opens them one project at a time
 * in a review dialog, and produces Git metric charts for a fixed list of repositories under HOME.
 * listGitChanges is the single entry point for extracting changes, and reviewGitChanges feeds its
 * result into ReviewNavigatorDialog. resolveEvalDocumentPath builds a folder of the form
 * root/session/git-stats/fromDate. Both the review records and the metrics output are placed under
 * that folder. During a review run, one shared flag lets any dialog stop the projects that have
 * not been shown yet.
 */
package net.obnevex.nops.module;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import javax.swing.JFrame;

import net.obnevex.nops.NOps;
import net.obnevex.nops.box.prj.DefaultNProjectFilter;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.module.charts.ChartType;
import net.obnevex.nops.module.git.NopsGitConf;
import net.obnevex.nops.module.gitreview.git.GitMetricsRequest;
import net.obnevex.nops.module.gitreview.git.NGitMetricsService;
import net.obnevex.nops.module.gitreview.impl.GitChangeExtractor;
import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.ReviewItem;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;
import net.obnevex.nops.module.gitreview.repo.ReviewRecordRepo;
import net.obnevex.nops.module.gitreview.ui.ReviewNavigatorDialog;
import net.obnevex.nops.module.gitreview.ui.UIHelper;
import net.obnevex.nops.module.model.ReviewDocumentRequest;
import net.obnevex.nops.module.model.ReviewRequest;
import net.obnevex.nops.module.model.StatGitRequest;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NPathExtensionType;
import net.obnevex.nuts.io.NTrace;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NTextStyle;
import net.obnevex.nuts.time.NChronometer;
import net.obnevex.nuts.time.NProgressMonitor;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NBooleanRef;
import net.obnevex.nuts.util.NStringUtils;

/**
 * Declares no fields, so every call reads its settings afresh through NOps and NopsGitConf, and
 * any instance behaves the same as another.
 */
public class GitCodeReviewBox {


    /**
     * The directory check runs on the path exactly as given. It is then normalized and made
     * absolute, so the extractor sees one canonical folder wherever the process was started. The
     * author names and the from/to instants go to GitChangeExtractor unchanged.
     */
    public List<NOpsGitChange> listGitChanges(NPath gitWorkspace, String[] names, Instant from, Instant to) {
        // Rejects a workspace that is missing or not a directory before any Git work begins, with
        // the error named "git workspace".
        NAssert.requireNamedTrue(gitWorkspace.isDirectory(), "git workspace");
        gitWorkspace = gitWorkspace.normalize().toAbsolute();
        return GitChangeExtractor.extractChanges(gitWorkspace, names, from, to);
    }

    /**
     * Uses the CODE_REVIEW_DIRECTORY setting only when it is a non-blank string, because
     * onBlankEmpty turns a blank value into the fallback. The fallback is work/review under the
     * user.home property, so a home of /h gives /h/work/review.
     */
    public NPath getReviewRootFolder() {
        return NOps.of().get("CODE_REVIEW_DIRECTORY").instanceOf(String.class).onBlankEmpty().map(x -> NPath.of(x)).orElseGet(()->
                NPath.of(System.getProperty("user.home")).resolve("work/review")
        );
    }

    // copies commit reviews of one review folder into another, merging with records already there
    public void mergeFolders() {
        NPath from = getReviewRootFolder().resolve("acme/git-stats/2025-01-01/git-code-review");
        NPath to = getReviewRootFolder().resolve("main/git-stats/2025-01-01/git-code-review");
        ReviewRecordRepo frepo = new ReviewRecordRepo(from);
        ReviewRecordRepo trepo = new ReviewRecordRepo(to);
        // Only entries ending in .log.tson in the source commit folder count as commit records.
        // The target file is looked up under the same name in the destination's commit folder.
        for (NPath nPath : from.resolve("commit").list()) {
            if(nPath.name().endsWith(".log.tson")) {
                NPath commitPath = to.resolve("commit").resolve(nPath.name());
                // The commit hash is the name with its long extension removed, so a file
                // abc.log.tson names the record for abc in both repositories.
                String hash = commitPath.nameParts(NPathExtensionType.LONG).baseName();
                ReviewRecord was = frepo.loadCommitReview(hash);
                if(was==null){
                    was = frepo.loadCommitReview(hash);
                }
                if(was!=null){
                    // If the target already holds a record for this hash, each source review item
                    // is added to that loaded record and the result is saved back. Otherwise the
                    // source record is saved into the target as it is.
                    if(commitPath.exists()){
                        ReviewRecord become = trepo.loadCommitReview(hash);
                        for (ReviewItem review : was.reviews) {
                            become.addReview(review);
                        }
                        trepo.saveCommitReview(become);
                    }else{
                        trepo.saveCommitReview(was);
                    }
                }
            }
        }
    }
    /**
     * Looks up the requested projects, then hands one task per project to the progress monitor.
     * Each task loads that project's changes for request.devs between fromDate and toDate, skips
     * projects that have none, and otherwise opens a review dialog. The dates are parsed as ISO
     * local dates and taken at midnight in the system zone, so toDate stands for the instant its
     * day begins, not its end.
     */
    public void reviewGitChanges(ReviewRequest request) {
        // Started before the project lookup, so the final duration also includes the lookup and
        // every dialog.
        NChronometer chrono = NChronometer.of();
        NTrace.println(NMsg.ofC("start review Git changes"));
        List<NProject> all = NOps.of().projects().find(new DefaultNProjectFilter()
                .whereProjectList(request.projects)
        );
        // A mutable holder is needed because the lambdas can only capture effectively final
        // variables. Once one dialog asks to stop, every task that has not yet begun returns at
        // once.
        NBooleanRef exit = NBooleanRef.ofFalse();
        NProgressMonitor.of().runWithAll(all.stream().map(project -> (Runnable) () -> {
                    if (exit.get()) {
                        return;
                    }
                    // A separate chronometer per project times only the extraction for that
                    // project, apart from the overall run time.
                    NChronometer nChronometer = NChronometer.of();
                    NOut.println(NMsg.ofC("[%s] loading git changes...", NMsg.ofStyled(project.getUrl(), NTextStyle.path())));
                    // The developer filter is a one-element array, so request.devs is passed as a
                    // single name string and is not split.
                    List<NOpsGitChange> changes = listGitChanges(
                            project.getRealFolder(),
                            new String[]{
                                    request.devs
                            },
                            LocalDate.parse(request.fromDate).atStartOfDay(
                                    ZoneId.systemDefault()).toInstant(),
                            LocalDate.parse(request.toDate).atStartOfDay(
                                    ZoneId.systemDefault()).toInstant()
                    );
                    nChronometer.stop();
                    NTrace.println(NMsg.ofC("[%s] loaded %s git changes in %s", NMsg.ofStyled(project.getUrl(), NTextStyle.path()),
                            changes.size(), nChronometer
                    ));
                    // A project with no changes in the range opens no dialog and leaves the exit
                    // flag as it was.
                    if (changes.isEmpty()) {
                        return;
                    }
                    // The review session and start date name the folder, as for create-pdf and stat-git.
                    ReviewDocumentRequest documentRequest = new ReviewDocumentRequest();
                    documentRequest.sessionName = request.sessionName;
                    documentRequest.fromDate = request.fromDate;
                    NPath output = resolveEvalDocumentPath(documentRequest);
                    // The dialog keeps its review records in a git-code-review folder inside the
                    // session folder, the same layout that mergeFolders reads and writes.
                    NPath baseFolder = output.resolve("git-code-review");


                    // The dialog has no owner frame. It receives the configured Git user synonyms,
                    // the extracted changes, a true flag and the project id, which is also used in
                    // the title.
                    // Built on the event thread: built here, it could deadlock with the event
                    // thread filling its code pane.
                    ReviewNavigatorDialog dialog = UIHelper.callInUi(() -> new ReviewNavigatorDialog((JFrame) null, baseFolder, NopsGitConf.of().getGitUserSynonyms(), changes, true, project.id));
                    dialog.setTitle("Code Review :: " + project.id);
                    // A true result from displayDialog is treated as a request to stop reviewing,
                    // and it only affects projects whose tasks have not started yet.
                    if (dialog.displayDialog()) {
                        exit.set();
                    }


                }

        ).toArray(Runnable[]::new));
        // chrono.stop() ends the overall timer before its duration is printed, which marks the end
        // of the whole review pass.
        NTrace.println(NMsg.ofC("end review Git changes in %s", chrono.stop().duration()));
    }

    private void ensureDocumentFolderIsValid(NPath output) {
        if (!output.resolve("main.ntx").isRegularFile()) {
            output.resolve("main.ntx").mkParentDirs()
                    .writeString(NMsg.ofV(
                                    "themeName=$themeName\n" +
                                            "documentColorAccent=1\n" +
                                            "themeShowPalette=false\n" +
                                            "documentTitle=\"$title\"\n" +
                                            "documentSubtitle=\"\"\n" +
                                            "documentSubsubtitle=\"\"\n" +
                                            "documentAuthor=\"jdoe\"\n" +
                                            "documentAuthorEmail=\"$documentAuthorEmail\"\n" +
                                            "documentAuthorAffiliation=\"$documentAuthorAffiliation\"\n" +
                                            "documentChapter=\"\"\n" +
                                            "documentDate=\"${documentDate}\"\n" +
                                            "documentVersion=\"$documentVersion\"\n" +
                                            "\n" +
                                            "include(\"01-styles\")\n" +
                                            "cover-slide()\n" +
                                            "include(\"02-pages\")\n" +
                                            "thankyou-slide(title:\"Bye\")\n",
                                    v -> {
                                        switch (v) {
                                            case "themeName": {
                                                return "classic";
                                            }
                                            case "title": {
                                                return "Code Review";
                                            }
                                            case "documentDate": {
                                                return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
                                            }
                                            case "documentAuthorEmail": {
                                                return "jdoe@example.com";
                                            }
                                            case "documentAuthorAffiliation": {
                                                return "";
                                            }
                                            case "documentVersion": {
                                                return "v1.0.0.0";
                                            }
                                        }
                                        return null;
                                    }
                            )
                            .toString());
        }
        if (!output.resolve("01-styles/001-styles.ntx").isRegularFile()) {
            output.resolve("01-styles/001-styles.ntx").mkParentDirs()
                    .writeString(NMsg.ofV(
                                    "include(\n" +
                                            "    eitherPath(\n" +
                                            "        \"$HOME/xprojects/nuts-world/nuts-productivity/ntexup-templates/${themeName}/v1.0/theme\"\n" +
                                            "        \"github://obnevex/ntexup-templates/${themeName}/v1.0/theme\"\n" +
                                            "    )\n" +
                                            ")\n",
                                    v -> {
                                        switch (v) {
                                            case "themeName": {
                                                return "classic";
                                            }
                                            case "title": {
                                                return "Code Review";
                                            }
                                            case "documentDate": {
                                                return LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
                                            }
                                            case "documentAuthorEmail": {
                                                return "jdoe@example.com";
                                            }
                                            case "documentAuthorAffiliation": {
                                                return "";
                                            }
                                            case "documentVersion": {
                                                return "v1.0.0.0";
                                            }
                                        }
                                        return null;
                                    }
                            )
                            .toString());
        }
        output.resolve("02-pages").mkdirs();

    }

    /**
     * A blank or null session name falls back to "main". For example, session "s" with fromDate
     * "d" gives root/s/git-stats/d. The last segment is added by joining strings with "/" and
     * parsing the result again as an NPath.
     */
    private NPath resolveEvalDocumentPath(ReviewDocumentRequest request) {
        NPath baseOutput = getReviewRootFolder().resolve(NStringUtils.firstNonBlankStripped(request.sessionName, "main"))
                .resolve("git-stats")
                ;
        return NPath.of(baseOutput + "/" + request.fromDate);
    }

    public String defaultSessionName() {
        return "acme";
    }

    /**
     * Lays out the ntexup document of the session folder, then hands it to the host's ntexup
     * renderer, which writes main.pdf beside main.ntx.
     */
    public void generateReviewPdf(ReviewDocumentRequest request) {
        NPath output = resolveEvalDocumentPath(request);
        ensureDocumentFolderIsValid(output);
        NExec.ofSystem("ntexup", output.resolve("main.ntx").toString()).directory(output).failFast().run();
        NOut.println(NMsg.ofC("document %s", output.resolve("main.pdf")));
    }

    public void generateGitStatistics(StatGitRequest request) {
        // Copies only fromDate and sessionName into a document request, so the metrics share the
        // session folder that the review path logic computes.
        ReviewDocumentRequest documentRequest=new ReviewDocumentRequest();
        documentRequest.fromDate=request.fromDate;
        documentRequest.sessionName=request.sessionName;
        NPath output = resolveEvalDocumentPath(documentRequest);
        // Every listed repository path is made absolute by prefixing the HOME setting, and the
        // resulting array goes to GitMetricsRequest unchanged.
        String home = String.valueOf(NOps.of().get("HOME").get());
        String[] repos = Arrays.stream(new String[]{
                "/wprojects/acme/digiclaim-all/acme-lib-commons",
                "/wprojects/acme/digiclaim-all/acme-insurance-connectors",
                "/wprojects/acme/digiclaim-all/digiclaim-backend",
                "/wprojects/acme/digiclaim-all/digiclaim-frontend",
                "/wprojects/acme/digiclaim-all/digifraud",
                "/wprojects/acme/digiclaim-all/digiauth",
                "/wprojects/acme/digiclaim-all/digistore",
                "/wprojects/acme/digiclaim-all/digiwebsockets",
                "/wprojects/acme/digiclaim-all/acme-lib-qa",
                "/wprojects/acme/fedins-all/fedins-backend",
                "/wprojects/acme/fedins-all/fedins-frontend",
                "/wprojects/acme/fedins-all/fedins-oauth",
                "/wprojects/acme/digiclaim-fedins-all/digiclaim-fedins-backend",
                "/wprojects/acme/digiclaim-fedins-all/digiclaim-fedins-frontend",
                "/wprojects/acme/bureauins-all/bureauins-backend",
                "/wprojects/acme/bureauins-all/bureauins-frontend",
                "/wprojects/acme/acme-mobile-all/digiclaim-expert-flutter",
                "/wprojects/acme/acme-mobile-all/digiclaim-digiconstat-flutter",
                "/wprojects/acme/acme-mobile-all/erp-acme-flutter",
                "/wprojects/acme/acme-mobile-all/bureauins-mobile",
                "/wprojects/acme/acme-mobile-all/digiclaim-expert-android",
                "/wprojects/acme/insurance-webapi",
                "/wprojects/acme/meet-all/meet-manager-backend",
                "/wprojects/acme/meet-all/meet-manager-frontend",
                "/wprojects/acme/subscription-all/subscription-backend",
                "/wprojects/acme/subscription-all/subscription-frontend",
        }).map(x -> home + x).toArray(String[]::new);
        // A blank dev selects every identity known to the synonym configuration. Otherwise only
        // the identities that findAll returns for that dev are kept.
        Set<String> devs = NBlankable.isBlank(request.dev)
                ?NopsGitConf.of().getGitUserSynonyms().findAll()
                :NopsGitConf.of().getGitUserSynonyms().findAll(request.dev);
        NOut.println(NMsg.ofC("output folder %s", output));
        // An empty developer set is printed as the keyword <all> instead of an empty list.
        NOut.println(NMsg.ofC("resolved developers : %s", devs.isEmpty()?NMsg.ofStyledKeyword("<all>"):devs));
        // Metrics are written under assets/git-metrics inside the session folder. Only a start
        // date is set here, and no end date is given to the request.
        GitMetricsRequest model = new GitMetricsRequest()
                .setRepositories(repos)
                .setOutputFolder(output + "/assets/git-metrics")
                .setFrom(request.fromDate)
                .setIncludedUsers(devs);
        // Output files start with the prefix "cts", are grouped by the request's date modes, and
        // are drawn as bar charts.
        new NGitMetricsService().run(model
                .setOutputFilePrefix("cts")
                .setGroupBy(request.dateModes)
                .setChartType(ChartType.BARS)
        );

    }
}
