/*
 * Reads the commits of owner/repository (branch if given) from the GitHub REST API, page by page,
 * and counts commits and merges per day and author name. The API base URL is the setting
 * GITHUB_API_URL (default https://api.github.com); the token, if any, is sent as a bearer token.
 */
package net.obnevex.nops.module.gitreview.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.function.Predicate;

import net.obnevex.nops.NOps;
import net.obnevex.nops.module.gitreview.api.ScmProvider;
import net.obnevex.nops.module.gitreview.git.github.GithubAuthorModel;
import net.obnevex.nops.module.gitreview.git.github.GithubRestCommitInfoDateModel;
import net.obnevex.nops.module.gitreview.model.DateMode;
import net.obnevex.nops.module.gitreview.model.DatesStats;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nops.module.gitreview.model.UserStats;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NLiteral;

public class GithubScmProvider implements ScmProvider {
    /**
     * Also the end test: a page shorter than this is the last, and a full last page is followed by
     * one more request.
     */
    private static final int PAGE_SIZE = 100;

    /** One item of GET /repos/{owner}/{repo}/commits. */
    public static class CommitItem {
        public GithubRestCommitInfoDateModel commit;
        /**
         * More than one parent marks a merge commit.
         */
        public List<Object> parents;
    }

    @Override
    public DatesStats fetchInfo(LocalDate from, LocalDate to, RepositoryModel model, Predicate<String> usersFilter) {
        String base = String.valueOf(NOps.of().get("GITHUB_API_URL").orElse("https://api.github.com"));
        // from becomes the start of its day and to the start of the next day, both in the system
        // zone, so every commit of the to day is included.
        String query = base + "/repos/" + model.getOwner() + "/" + model.getRepository() + "/commits?per_page=" + PAGE_SIZE
                + (NBlankable.isBlank(model.getBranch()) ? "" : "&sha=" + model.getBranch())
                + (from == null ? "" : "&since=" + from.atStartOfDay(ZoneId.systemDefault()).toInstant())
                + (to == null ? "" : "&until=" + to.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        // Keys are the yyyy-MM-dd text of LocalDate.toString.
        DatesStats stats = new DatesStats(DateMode.DATE);
        HttpClient client = HttpClient.newHttpClient();
        try {
            for (int page = 1; ; page++) {
                // The page number is appended to the fixed query, starting at 1.
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(query + "&page=" + page))
                        .header("Accept", "application/vnd.github+json");
                if (!NBlankable.isBlank(model.getToken())) {
                    request.header("Authorization", "Bearer " + model.getToken());
                }
                HttpResponse<String> response = client.send(request.build(), HttpResponse.BodyHandlers.ofString());
                // Any status other than 200 throws with owner, repository and status, and counts
                // from earlier pages are dropped.
                if (response.statusCode() != 200) {
                    throw new NIllegalArgumentException(NMsg.ofC("github %s/%s : http %s", model.getOwner(), model.getRepository(), response.statusCode()));
                }
                // The JSON array of the page is mapped onto CommitItem records.
                CommitItem[] items = NLiteral.of(NElementReader.ofJson().read(response.body())).asType(CommitItem[].class).get();
                for (CommitItem item : items) {
                    GithubAuthorModel author = item.commit.getAuthor();
                    // A null filter counts every author; otherwise the filter sees the author
                    // name.
                    if (usersFilter == null || usersFilter.test(author.getName())) {
                        boolean merge = item.parents != null && item.parents.size() > 1;
                        // Each commit adds one commit and, for a merge, one merge to its author on
                        // the local date of its ISO-8601 author date; a two-parent commit adds 1
                        // and 1.
                        stats.add(Instant.parse(author.getDate()).atZone(ZoneId.systemDefault()).toLocalDate().toString(),
                                new UserStats(author.getName(), 1, merge ? 1 : 0));
                    }
                }
                if (items.length < PAGE_SIZE) {
                    return stats;
                }
            }
        } catch (IOException | InterruptedException e) {
            // I/O errors and interruption leave as unchecked exceptions.
            throw NExceptions.ofUncheckedException(e);
        }
    }

    /**
     * Nothing to release: the client and counts live only inside fetchInfo.
     */
    @Override
    public void cleanup(RepositoryModel model) {
    }
}
