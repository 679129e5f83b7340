/*
 * Builds a static HTML review report: an index dashboard plus one page per user and one per
 * module, each rendered from a moustache-style template loaded once at construction.
 * generateReport gets statistics from the review manager and loads every change's current review
 * record once. It passes that shared change-to-record map to each page generator. Each page starts
 * from the variables built by buildVars (KPI tiles, per-tag findings and grouped review notes);
 * page-specific flags and tables are then added before rendering. A module is the first path
 * segment of a change's file path.
 */
package net.obnevex.nops.module.gitreview.report;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.obnevex.nops.module.gitreview.CodeReviewManager;
import net.obnevex.nops.module.gitreview.LoadCommitReviewResult;
import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.QualityTag;
import net.obnevex.nops.module.gitreview.model.ReviewItem;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;
import net.obnevex.nops.module.gitreview.model.ReviewStatus;
import net.obnevex.nuts.expr.NExprContextBuilder;
import net.obnevex.nuts.expr.NExprVarResolver;
import net.obnevex.nuts.io.NPath;

public class GitReviewHtmlReporter {

    private final CodeReviewManager reviewManager;
    private final List<NOpsGitChange> changes;
    private final String template;

    /**
     * Indexed by tag ordinal modulo the array length, so a ninth tag (ordinal 8) reuses the first
     * color.
     */
    private static final String[] TAG_COLORS = {
        "#ef4444", "#f97316", "#eab308", "#22c55e",
        "#3b82f6", "#8b5cf6", "#ec4899", "#14b8a6"
    };

    /**
     * Formats commit dates to the minute in the system default zone; the page generation date in
     * buildVars includes seconds instead.
     */
    private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
            .withZone(ZoneId.systemDefault());

    public GitReviewHtmlReporter(CodeReviewManager reviewManager, List<NOpsGitChange> changes) {
        this.reviewManager = reviewManager;
        // A null change list is treated as empty, so a report with zeroed stats can still be
        // produced.
        this.changes = changes != null ? changes : Collections.emptyList();
        this.template = loadTemplate();
    }

    /**
     * Resolves the resource next to this class. A missing resource or read error yields a tiny
     * placeholder page instead of an exception, so every generated page shows that message. The
     * reader uses the platform default charset, and lines are rejoined with "\n".
     */
    private String loadTemplate() {
        try (InputStream is = getClass().getResourceAsStream("report-template.html")) {
            if (is == null) {
                return "<html><body>Template not found</body></html>";
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
                return reader.lines().collect(Collectors.joining("\n"));
            }
        } catch (Exception e) {
            return "<html><body>Error: " + e.getMessage() + "</body></html>";
        }
    }

    public void generateReport(NPath outputFolder) {
        outputFolder.mkdirs();

        CodeReviewManager.DetailedStat detailedStat = reviewManager.computeDetailedStats(changes);
        Map<String, List<NOpsGitChange>> byProject = changes.stream()
                .collect(Collectors.groupingBy(this::getModuleName));
        Map<String, CodeReviewManager.Stat> projectStats = byProject.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> reviewManager.computeStats(e.getValue())));

        Map<NOpsGitChange, ReviewRecord> records = loadRecords(changes);

        generateIndex(outputFolder, detailedStat, projectStats, records);

        NPath usersFolder = outputFolder.resolve("users").mkdirs();
        Map<String, List<NOpsGitChange>> byUser = changes.stream()
                .collect(Collectors.groupingBy(reviewManager::resolveUserKey));
        // Pages are generated for the users in the manager's per-user stats; a user there with no
        // matching changes gets a page built from an empty change list.
        for (Map.Entry<String, CodeReviewManager.Stat> entry : detailedStat.byUser.entrySet()) {
            String user = entry.getKey();
            List<NOpsGitChange> userChanges = byUser.getOrDefault(user, Collections.emptyList());
            generateUserPage(usersFolder, user, entry.getValue(), records, userChanges);
        }

        NPath projectsFolder = outputFolder.resolve("projects").mkdirs();
        // projectStats was built from byProject, so every key here has a matching change list.
        for (Map.Entry<String, CodeReviewManager.Stat> entry : projectStats.entrySet()) {
            String project = entry.getKey();
            List<NOpsGitChange> projectChanges = byProject.getOrDefault(project, Collections.emptyList());
            generateProjectPage(projectsFolder, project, entry.getValue(), records, projectChanges);
        }
    }

    /**
     * Keys are the same change instances later passed to the page builders, so lookups in
     * buildGroupedReviewNotes hit the loaded records. A change without a load result maps to null.
     */
    private Map<NOpsGitChange, ReviewRecord> loadRecords(List<NOpsGitChange> changes) {
        Map<NOpsGitChange, ReviewRecord> map = new LinkedHashMap<>();
        for (NOpsGitChange c : changes) {
            LoadCommitReviewResult result = reviewManager.loadCommitReviewResult(c);
            map.put(c, result != null ? result.currentReviewRecord : null);
        }
        return map;
    }

    // -----------------------------------------------------------------------
    // Page generators
    // -----------------------------------------------------------------------

    private void generateIndex(NPath folder,
            CodeReviewManager.DetailedStat detailedStat,
            Map<String, CodeReviewManager.Stat> projectStats,
            Map<NOpsGitChange, ReviewRecord> records) {

        Map<String, Object> vars = buildVars(
                "[" + reviewManager.getProjectId() + "] Code Review Dashboard",
                detailedStat.global, changes, records);

        vars.put("hasBackLink", false);
        vars.put("hasUserTable", true);
        vars.put("hasProjectTable", true);
        // Links are relative to index.html at the output root, matching the users/ and projects/
        // folders that generateReport writes into.
        vars.put("byUser", buildTableRows(detailedStat.byUser, "users/"));
        vars.put("byProject", buildTableRows(projectStats, "projects/"));

        folder.resolve("index.html").writeString(render(vars));
    }

    private void generateUserPage(NPath folder, String user,
            CodeReviewManager.Stat stat,
            Map<NOpsGitChange, ReviewRecord> records,
            List<NOpsGitChange> userChanges) {

        Map<String, Object> vars = buildVars(
                "[" + reviewManager.getProjectId() + "] User: " + user,
                stat, userChanges, records);

        vars.put("hasBackLink", true);
        vars.put("hasUserTable", false);
        vars.put("hasProjectTable", false);
        vars.put("sectionTitle", "Review Metrics for " + user);

        // Uses the same toFileName mapping as the links in buildTableRows, so index links resolve
        // to this file.
        folder.resolve(toFileName(user) + ".html").writeString(render(vars));
    }

    private void generateProjectPage(NPath folder, String module,
            CodeReviewManager.Stat stat,
            Map<NOpsGitChange, ReviewRecord> records,
            List<NOpsGitChange> projectChanges) {

        Map<String, Object> vars = buildVars(
                "[" + reviewManager.getProjectId() + "] Module: " + module,
                stat, projectChanges, records);

        vars.put("hasBackLink", true);
        vars.put("hasUserTable", false);
        vars.put("hasProjectTable", false);
        vars.put("sectionTitle", "Review Metrics for " + module);

        folder.resolve(toFileName(module) + ".html").writeString(render(vars));
    }

    // -----------------------------------------------------------------------
    // Variable builders
    // -----------------------------------------------------------------------

    private Map<String, Object> buildVars(String title, CodeReviewManager.Stat stat,
            List<NOpsGitChange> scopedChanges, Map<NOpsGitChange, ReviewRecord> records) {
        Map<String, Object> vars = new HashMap<>();
        vars.put("title", title);
        // Each page takes its own timestamp when its variables are built, so pages in one run can
        // differ by seconds.
        vars.put("generatedDate", LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

        vars.put("kpis", List.of(
                kpi(stat.total, "Total Changes", "◈", "#3b82f6"),
                kpi(stat.reviewed, "Reviewed", "◉", "#22c55e"),
                kpi(stat.completedPercent + "%", "Coverage", "◎", "#8b5cf6"),
                kpi(stat.comments, "Comments", "◆", "#f59e0b"),
                kpi(stat.pending, "Pending", "◇", "#ef4444")
        ));

        // Findings list only tags with a non-zero count, in enum order. Percentages use integer
        // division, so counts 1 and 2 give 33 and 66, which need not add up to 100. byTag must
        // have at least one slot per QualityTag.
        int tagTotal = Arrays.stream(stat.byTag).sum();
        List<Map<String, Object>> findings = new ArrayList<>();
        for (QualityTag tag : QualityTag.values()) {
            int count = stat.byTag[tag.ordinal()];
            if (count > 0) {
                findings.add(finding(tag.label, count,
                        tagTotal > 0 ? (count * 100 / tagTotal) : 0,
                        TAG_COLORS[tag.ordinal() % TAG_COLORS.length]));
            }
        }
        vars.put("findings", findings);
        vars.put("hasFindings", !findings.isEmpty());

        List<Map<String, Object>> reviewGroups = buildGroupedReviewNotes(scopedChanges, records);
        vars.put("reviewGroups", reviewGroups);
        vars.put("hasReviewNotes", !reviewGroups.isEmpty());
        // Counts occurrences across all groups, not the number of distinct groups.
        vars.put("reviewNoteCount", reviewGroups.stream().mapToInt(g -> (int) g.get("count")).sum());

        return vars;
    }

    /**
     * Groups review items from changes in scope by tag label and trimmed comment. The NUL
     * separator in the key keeps a label and comment pair from matching a different pair whose
     * text splits at another point.
     */
    private List<Map<String, Object>> buildGroupedReviewNotes(
            List<NOpsGitChange> scopedChanges, Map<NOpsGitChange, ReviewRecord> records) {

        // Key: "tagLabel\0comment(trimmed)"
        // Preserve insertion order, then sort by count descending at the end.
        Map<String, GroupAccumulator> accMap = new LinkedHashMap<>();

        for (NOpsGitChange c : scopedChanges) {
            ReviewRecord rec = records.get(c);
            // Changes without a record or without review items add nothing.
            if (rec == null || rec.reviews == null || rec.reviews.isEmpty()) continue;

            // Hashes shorter than eight characters are shown whole, and a missing hash shows a
            // dash; fullHash falls back to an empty string.
            String shortHash = c.commitHash != null && c.commitHash.length() >= 8
                    ? c.commitHash.substring(0, 8) : (c.commitHash != null ? c.commitHash : "—");
            String fullHash  = c.commitHash != null ? c.commitHash : "";

            // Pre-format line numbers once per change (capped at 12 shown inline)
            List<String> lineChips = new ArrayList<>();
            // Added lines come first with "+", then removed lines with a minus sign. With 15
            // entries the text shows the first 12 followed by " … +3 more".
            if (c.addedLineNumbers   != null) c.addedLineNumbers.forEach(ln -> lineChips.add("+" + ln));
            if (c.removedLineNumbers != null) c.removedLineNumbers.forEach(ln -> lineChips.add("−" + ln));
            String lineNumbers = lineChips.isEmpty() ? ""
                    : lineChips.size() <= 12
                      ? String.join(", ", lineChips)
                      : String.join(", ", lineChips.subList(0, 12))
                        + " … +" + (lineChips.size() - 12) + " more";

            String dateStr  = c.commitDate != null ? DATE_FMT.format(c.commitDate) : "—";
            String author   = c.authorName  != null ? c.authorName : "Unknown";
            // Only REVIEWED counts as reviewed here; PENDING and any other status render as not
            // reviewed.
            boolean fileReviewed = rec.status == ReviewStatus.REVIEWED;

            // One occurrence map is built per change and shared by every group this change's items
            // fall into. If the change has two items with the same tag and comment, the same map
            // is added twice and that group counts 2.
            Map<String, Object> occurrence = new LinkedHashMap<>();
            occurrence.put("filePath",    c.filePath != null ? c.filePath : "");
            occurrence.put("shortHash",   shortHash);
            occurrence.put("fullHash",    fullHash);
            occurrence.put("lineNumbers", lineNumbers);
            occurrence.put("hasLines",    !lineNumbers.isEmpty());
            occurrence.put("author",      author);
            occurrence.put("date",        dateStr);
            occurrence.put("isReviewed",  fileReviewed);

            for (ReviewItem item : rec.reviews) {
                String comment = item.comment != null ? item.comment.trim() : "";
                // Each review item must carry a non-null tag, since its label and ordinal are read
                // here.
                String groupKey = item.tag.label + "\0" + comment;
                String color = TAG_COLORS[item.tag.ordinal() % TAG_COLORS.length];

                // The first item that creates a group fixes its label, color and comment; later
                // items only add occurrences.
                accMap.computeIfAbsent(groupKey, k -> {
                    GroupAccumulator acc = new GroupAccumulator();
                    acc.tagLabel  = item.tag.label;
                    acc.tagColor  = color;
                    acc.comment   = comment;
                    return acc;
                }).occurrences.add(occurrence);
            }
        }

        // Sort by occurrence count descending, then build final list
        return accMap.values().stream()
                .sorted(Comparator.comparingInt((GroupAccumulator a) -> a.occurrences.size()).reversed())
                .map(acc -> {
                    Map<String, Object> g = new LinkedHashMap<>();
                    g.put("tagLabel",     acc.tagLabel);
                    g.put("tagColor",     acc.tagColor);
                    g.put("comment",      acc.comment);
                    g.put("count",        acc.occurrences.size());
                    g.put("singular",     acc.occurrences.size() == 1);
                    g.put("occurrences",  acc.occurrences);
                    return g;
                })
                .collect(Collectors.toList());
    }

    /** Mutable accumulator used while grouping review notes. */
    private static final class GroupAccumulator {
        String                      tagLabel;
        String                      tagColor;
        String                      comment;
        /**
         * Holds the shared per-change occurrence maps, whose size is the group's count.
         */
        final List<Map<String, Object>> occurrences = new ArrayList<>();
    }

    /**
     * Takes the text before the first '/'. For example, "core/src/A.java" gives "core". A path
     * with no slash, or one starting with '/' (index 0), is used whole, and a null path gives
     * "unknown".
     */
    private String getModuleName(NOpsGitChange change) {
        String path = change.filePath;
        if (path == null) {
            return "unknown";
        }
        int idx = path.indexOf('/');
        return idx > 0 ? path.substring(0, idx) : path;
    }

    /**
     * Rows follow the iteration order of the given map, and each href joins the folder prefix with
     * the file name that the page generators use.
     */
    private List<Map<String, Object>> buildTableRows(
            Map<String, CodeReviewManager.Stat> statMap, String prefix) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, CodeReviewManager.Stat> e : statMap.entrySet()) {
            CodeReviewManager.Stat s = e.getValue();
            Map<String, Object> row = new HashMap<>();
            row.put("name", e.getKey());
            row.put("href", prefix + toFileName(e.getKey()) + ".html");
            row.put("total", s.total);
            row.put("reviewed", s.reviewed);
            row.put("coverage", s.completedPercent);
            row.put("comments", s.comments);
            row.put("commented", s.commented);
            row.put("pending", s.pending);
            rows.add(row);
        }
        return rows;
    }

    /**
     * Turns slashes, backslashes and NUL into underscores, so "a/b" becomes "a_b" and the page
     * lands directly in the target folder.
     */
    private static String toFileName(String name) {
        return name.replace('/', '_').replace('\\', '_').replace('\0', '_');
    }

    private Map<String, Object> kpi(Object value, String label, String icon, String color) {
        Map<String, Object> m = new HashMap<>();
        m.put("value", value);
        m.put("label", label);
        m.put("icon", icon);
        m.put("color", color);
        return m;
    }

    private Map<String, Object> finding(String label, int count, int percent, String color) {
        Map<String, Object> m = new HashMap<>();
        m.put("label", label);
        m.put("count", count);
        m.put("percent", percent);
        m.put("color", color);
        return m;
    }

    /**
     * Builds a fresh expression context per page with the builtins and this page's variables, then
     * expands the shared template with moustache-style placeholders.
     */
    private String render(Map<String, Object> vars) {
        return NExprContextBuilder.of()
                .declareBuiltins()
                .declareVars(NExprVarResolver.ofMap(vars))
                .build()
                .ofTemplate()
                .withMoustacheStyle()
                .processString(template);
    }

}
