package net.obnevex.nops.module.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * Names the review session folder: {@code <review root>/<sessionName>/git-stats/<fromDate>}.
 */
public class ReviewDocumentRequest {
    public String sessionName;
    public String fromDate = LocalDate.now().minusMonths(6).withDayOfYear(1).format(DateTimeFormatter.ISO_LOCAL_DATE);
}
