package net.obnevex.nops.module.model;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsParam;
import net.obnevex.nops.model.ProjectType;
import net.obnevex.nops.module.GitCodeReviewBox;

/**
 * What review-git reviews: the changes of the projects by the devs between fromDate (included)
 * and toDate (excluded), ISO dates; review.tson holds one.
 */
public class ReviewRequest {

    @NOpsParam(selectableValues = "findProjects()")
    public String[] projects;

    public String devs;

    @NOpsParam(initialValue = "defaultSessionName()")
    public String sessionName;

    public String fromDate = LocalDate.now().minusMonths(6).withDayOfYear(1).format(DateTimeFormatter.ISO_LOCAL_DATE);

    // tomorrow, so that today's changes count
    public String toDate = LocalDate.now().plusDays(1).format(DateTimeFormatter.ISO_LOCAL_DATE);

    public String defaultSessionName() {
        return new GitCodeReviewBox().defaultSessionName();
    }

    public String[] findProjects() {
        return NOps.of().projects().findIdsArrayByType(ProjectType.GITHUB);
    }
}
