/*
 * Runs system git commands in a working folder and parses their text output into per-day user
 * statistics. fetchInfo calls loadCommitsOrMerges twice, once for commits with --shortstat and
 * once with --merges, and folds the second result into the first. gitFetch and findGitCommitters
 * are thin wrappers around git fetch and a git log of author names.
 */
package net.obnevex.nops.module.gitreview.util;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.obnevex.nops.module.gitreview.model.DateMode;
import net.obnevex.nops.module.gitreview.model.DateStats;
import net.obnevex.nops.module.gitreview.model.DatesStats;
import net.obnevex.nops.module.gitreview.model.UserStats;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NExceptions;

public class GitFolderUtils {

    public static DatesStats fetchInfo(
            Predicate<String> usersFilter,
            LocalDate from, LocalDate to,
            NPath projectDir) {
        // The first pass counts commits and reads their line stats; the second counts merges.
        // addAll folds the second result into the first, and the first is returned.
        DatesStats noMerge = loadCommitsOrMerges(null, false, from, to, projectDir, usersFilter);
        DatesStats withMerge = loadCommitsOrMerges(null, true, from, to, projectDir, usersFilter);
        noMerge.addAll(withMerge);
        return noMerge;
    }

    /**
     * A blank or null branch leaves git log on its default, the current HEAD.
     */
    public static DatesStats loadCommitsOrMerges(String branch, boolean merges, LocalDate from, LocalDate to, NPath projectDir, Predicate<String> userFilter) {
        NExec execCmd = NExec.of().system().directory(projectDir).command("git", "log");
        if (!NBlankable.isBlank(branch)) {
            execCmd.command(branch);
        }
        boolean stats = false;
        if (merges) {
            execCmd.command("--merges");
        } else {
            stats = true;
            // Only this pass asks for --shortstat, and stats tells the parser to look for a
            // summary line after each header.
            execCmd.command("--shortstat");
        }
        if (!NBlankable.isBlank(from)) {
            // The since and until arguments start at midnight on from and stop at 23:59 on to, to
            // cover whole days.
            execCmd.command("--since=\"" + from + " 00:00\"");
        }
        if (!NBlankable.isBlank(to)) {
            execCmd.command("--until=\"" + to + " 23:59\"");
        }
        // Each commit header prints as ">>author,date", so headers can be told apart from
        // shortstat lines by their prefix. The date format matches the SimpleDateFormat pattern
        // below.
        execCmd.command("--pretty=>>%aN,%ad");
        execCmd.command("--date=format:%Y-%m-%d %H:%M:%S");
        String all = execCmd.grabbedOutOnly();
        BufferedReader br = new BufferedReader(new StringReader(all));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Map<String, DateStats> datesStats = new LinkedHashMap<>();
        try {
            // The patterns accept singular and plural forms, as in "1 file changed, 3
            // insertions(+), 1 deletion(-)". Each is matched on its own because git leaves out
            // parts that are zero.
            Pattern FILES_CHANGED = Pattern.compile("(?<v>\\d+) files? changed");
            Pattern FILES_INSERTIONS = Pattern.compile("(?<v>\\d+) insertions?[(][+][)]");
            Pattern FILES_DELETIONS = Pattern.compile("(?<v>\\d+) deletions?[(][-][)]");
            String line = null;
            // a line read ahead that must be processed on the next iteration
            String pushedBackLine = null;
            while (true) {
                if (pushedBackLine != null) {
                    line = pushedBackLine;
                } else {
                    line = br.readLine();
                }
                if (line == null) {
                    break;
                }
                pushedBackLine = null;
                line = line.trim();
                if (line.startsWith(">>")) {
                    line = line.substring(2);
                    // Splits at the last comma, as the date has none and the author name may;
                    // everything after it is the date string.
                    int i = line.lastIndexOf(',');
                    if (i >= 0) {
                        String user = line.substring(0, i);
                        String dateString = line.substring(i + 1);
                        Date date = null;
                        try {
                            date = sdf.parse(dateString);
                        } catch (ParseException e) {
                            throw new RuntimeException(NExceptions.getErrorMessage(e), e);
                        }
                        // The parse and the conversion both use the default zone, so the day keeps
                        // the calendar date git printed.
                        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                        // Each commit gets its own UserStats with a count of 1.
                        UserStats userStats = new UserStats(user);
                        if (merges) {
                            userStats.setMergesCount(1);
                        } else {
                            userStats.setCommitsCount(1);
                        }
                        // After a header, shortstat output is a blank line and then the summary.
                        // If the next line is not blank (a commit with no summary), it is kept in
                        // pushedBackLine so the following header is still processed.
                        if (stats) {
                            line = br.readLine();
                            if (line != null) {
                                if (line.isEmpty()) {
                                    line = br.readLine();
                                    if (line != null) {

                                        Matcher m = FILES_CHANGED.matcher(line);
                                        if (m.find()) {
                                            userStats.setFilesChanged(Integer.parseInt(m.group("v")));
                                        }
                                        m = FILES_INSERTIONS.matcher(line);
                                        if (m.find()) {
                                            userStats.setLinesAdded(Integer.parseInt(m.group("v")));
                                        }
                                        m = FILES_DELETIONS.matcher(line);
                                        if (m.find()) {
                                            userStats.setLinesRemoved(Integer.parseInt(m.group("v")));
                                        }
                                    }
                                } else {
                                    pushedBackLine = line;
                                }
                            }
                        }

                        // The filter is applied only after the stats lines are read, so a rejected
                        // commit still consumes its summary line.
                        if (userFilter == null || userFilter.test(user)) {
                            // LinkedHashMap keeps days in the order git printed them.
                            datesStats.computeIfAbsent(localDate.toString(), DateStats::new).add(userStats);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(NExceptions.getErrorMessage(e), e);
        }
        return new DatesStats(DateMode.DATE, datesStats.values());
    }

    /**
     * failFast makes a failing fetch throw instead of being ignored.
     */
    public static void gitFetch(NPath gitRepoFolder) {
        NExec.of().command("git","fetch").system().failFast(true).directory(gitRepoFolder)
                .run();
    }

    public static List<String> findGitCommitters(NPath gitRepoFolder) {
        String gitLog = NExec.of().command("git", "log", "--format='%aN'").system().directory(gitRepoFolder).grabbedAll();
        String[] committerNames = gitLog.split("\n");

        // Strips one leading and one trailing single quote from each line; the set removes
        // duplicate names, so the order of the returned list is not defined.
        Set<String> uniqueCommitters = Arrays.stream(committerNames).map(name -> name.replaceAll("^'|'$", "")).collect(Collectors.toSet());
        return new ArrayList<>(uniqueCommitters);
    }

}
