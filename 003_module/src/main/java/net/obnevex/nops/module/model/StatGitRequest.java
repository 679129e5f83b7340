package net.obnevex.nops.module.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.obnevex.nops.module.gitreview.model.DateMode;

/**
 * What stat-git measures: changes since fromDate, grouped by each of the dateModes, written in
 * the session folder; dev (blank for all) selects the developers it lists.
 */
public class StatGitRequest {
    public String sessionName;
    public String fromDate = LocalDate.now().minusMonths(6).withDayOfYear(1).format(DateTimeFormatter.ISO_LOCAL_DATE);
    public String dev;
    public DateMode[] dateModes;
}
