/*
 * Holds the settings for one git metrics run: date range, metrics, repositories, author and user
 * filters, synonyms, date grouping, chart type and chart options. configure fills it from a
 * command line, where --api, --branch, --owner, --repo, --token and --host act on the repository
 * opened by the latest --add-repository. That repository is checked and stored only when the next
 * --add-repository arrives or the line is used up. clone and copy rebuild the sets, lists, chart
 * option map, groupBy array, synonyms and repository entries, so the copy can be edited without
 * changing the source.
 */
package net.obnevex.nops.module.gitreview.git;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.obnevex.nops.module.charts.ChartType;
import net.obnevex.nops.module.git.Synonym;
import net.obnevex.nops.module.git.Synonyms;
import net.obnevex.nops.module.gitreview.model.CodeMetric;
import net.obnevex.nops.module.gitreview.model.DateMode;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nuts.cmdline.NArg;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NCopiable;
import net.obnevex.nuts.util.NStringUtils;

public class GitMetricsRequest implements NCopiable, Cloneable {

    private String from;
    private CodeMetric[] codeMetrics;
    private String to;
    private Set<String> authorsList;
    private List<RepositoryModel> repositories;
    private Synonyms synonyms;
    /**
     * Grouping defaults to a single DATE mode.
     */
    private DateMode[] groupBy = new DateMode[]{DateMode.DATE};
    private Set<String> excludedUsers = new HashSet<>();
    private Set<String> includedUsers = new HashSet<>();
    private ChartType chartType;
    /**
     * A LinkedHashMap keeps chart option keys in the order they were first given.
     */
    private Map<String, List<String>> chartOptions = new LinkedHashMap<>();
    private String outputFilePrefix;
    private String outputFolder;

    /**
     * Authors and repositories start as empty collections, so the add paths in configure can use
     * them directly.
     */
    public GitMetricsRequest() {
        this.authorsList = new HashSet<>();
        this.repositories = new ArrayList<>();
    }

    @Override
    protected GitMetricsRequest clone() {
        try {
            // super.clone gives a shallow copy, and the containers listed below are then replaced
            // with fresh ones so that the copy and the source do not share them.
            GitMetricsRequest s = (GitMetricsRequest) super.clone();
            if (s.authorsList != null) {
                s.authorsList = new HashSet<>(s.authorsList);
            }
            if (s.repositories != null) {
                // Each repository is copied through its own copy(), so later edits to a copied
                // repository stay out of the source.
                s.repositories = new ArrayList<>(s.repositories.stream().map(x -> x.copy()).toList());
            }
            s.synonyms = this.synonyms == null ? null : this.synonyms.copy();
            if (s.groupBy != null) {
                s.groupBy = Arrays.copyOf(s.groupBy, s.groupBy.length);
            }
            if (s.excludedUsers != null) {
                s.excludedUsers = new HashSet<>(s.excludedUsers);
            }
            if (s.includedUsers != null) {
                s.includedUsers = new HashSet<>(s.includedUsers);
            }
            if (s.chartOptions != null) {
                // Each option list is copied as well, and a null list stays null in the copy.
                s.chartOptions = new HashMap<>();
                for (Map.Entry<String, List<String>> e : chartOptions.entrySet()) {
                    List<String> v = e.getValue();
                    s.chartOptions.put(e.getKey(), v == null ? null : new ArrayList<>(v));
                }
            }
            return s;
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this exception is not expected; it is wrapped
            // only because super.clone declares it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public GitMetricsRequest copy() {
        return clone();
    }

    /**
     * Parse state for one configure call; currentRepo is the repository that the repository flags
     * are currently filling.
     */
    static class ConInfo {

        NArg withApi;
        NArg temp;
        NArg save;
        RepositoryModel currentRepo = null;
    }

    public void configure(NCmdLine cmdLine) {
        ConInfo ci = new ConInfo();
        while (!cmdLine.isEmpty()) {
            // Options are tried in the order listed. The generic --chart- prefix rule comes after
            // --chart-type, so --chart-type sets the chart type, while any other --chart-NAME
            // appends its value to the list under NAME, e.g. --chart-color=red then
            // --chart-color=blue gives color -> [red, blue]. --synonyms, --exclude-users and
            // --include-users split their value on ',' or ';'.
            cmdLine.matcher().with("--options").matchEntry(a -> {
                String v = a.value();
                // The file is read as a whole request, but only to, from, authorsList and
                // repositories are taken from it, and only when they are non-null.
                GitMetricsRequest tempOptionsModel = NElementReader.ofJson().read(NPath.of(v), GitMetricsRequest.class);
                if (tempOptionsModel.getTo() != null) {
                    setTo(tempOptionsModel.getTo());
                }
                if (tempOptionsModel.getFrom() != null) {
                    setFrom(tempOptionsModel.getFrom());
                }
                if (tempOptionsModel.getAuthorsList() != null) {
                    setAuthorsList(tempOptionsModel.getAuthorsList());
                }
                if (tempOptionsModel.getRepositories() != null) {
                    // This replaces the repository list, so repositories already stored are
                    // dropped, while later --add-repository entries go into the new list.
                    setRepositories(tempOptionsModel.getRepositories());
                }
            }).with("--from").matchEntry(v -> setFrom(v.stringValue()))
                    .with("--out-file-prefix").matchEntry(v -> setOutputFilePrefix(NStringUtils.stripToNull(v.stringValue())))
                    .with("--out-folder").matchEntry(v -> setOutputFolder(NStringUtils.stripToNull(v.stringValue())))
                    .with("--to").matchEntry(v -> setTo(v.stringValue()))
                    .with("--add-authors").matchEntry((v) -> {
                        // The set is created again here if it was set to null, so each
                        // --add-authors value still lands in a set.
                        Set<String> li = getAuthorsList();
                        if (li == null) {
                            li = new HashSet<>();
                            setAuthorsList(li);
                        }
                        li.add(v.stringValue());
                    }).with("--add-repository").matchAny(v -> {
                        // The first --add-repository only opens a model. Each later one first
                        // stores the previous model and then opens a new one, e.g.
                        // "--add-repository --owner a --repo x --host github --add-repository ..."
                        // stores x when the second flag is read.
                        if (ci.currentRepo == null) {
                            ci.currentRepo = new RepositoryModel();
                        } else {
                            addRepository(cmdLine, ci.currentRepo);
                            ci.currentRepo = new RepositoryModel();
                        }
                    }).with("--api").matchFlag(a -> ci.currentRepo.setWithApi(a.booleanValue()))
                    .with("--branch").matchFlag(a -> ci.currentRepo.setBranch(a.stringValue()))
                    .with("--owner").matchFlag(a -> ci.currentRepo.setOwner(a.stringValue()))
                    .with("--repo").matchFlag(a -> ci.currentRepo.setRepository(a.stringValue()))
                    .with("--token").matchFlag(a -> ci.currentRepo.setToken(a.stringValue()))
                    .with("--host").matchFlag(a -> ci.currentRepo.setGitHost(a.stringValue()))
                    .with("--synonyms").matchFlag(a -> ensureSynonyms()
                            .addSynonym(NStringUtils.split(a.stringValue(), ",;", true, true).toArray(new String[0])))
                    .with("--group-by").matchFlag(a -> setGroupBy(DateMode.parse(a.getStringValue().get()).get()))
                    .with("--exclude-user", "--exclude-users").matchEntry(a -> getExcludedUsers()
                            .addAll(Arrays.asList(NStringUtils.split(a.getStringValue().get(), ",;", true, true).toArray(new String[0]))))
                    .with("--include-user", "--include-users").matchEntry(a -> addIncludedUsers(Arrays.asList(NStringUtils.split(a.getStringValue().get(), ",;", true, true).toArray(new String[0]))))
                    .with("--chart-type").matchEntry(a -> setChartType(ChartType.parse(a.getStringValue().get()).get()))
                    .withCondition(c -> c.peek().get().key().startsWith("--chart-"))
                    .matchEntry(a -> getChartOptions().computeIfAbsent(a.key().substring("--chart-".length()), s -> new ArrayList<>()).add(a.stringValue()))
                    .requireDefaults();

        }
        //repositories
        if (ci.currentRepo != null) {
            // The last repository has no following --add-repository to store it, so it is stored
            // here once the line is used up.
            addRepository(cmdLine, ci.currentRepo);
        }
    }

    /** adds a repository given on the command line, checked and with the default branch */
    private void addRepository(NCmdLine cmdLine, RepositoryModel repo) {
        // The repository is added before the checks, so it is already in the list when one of them
        // throws.
        getRepositories().add(repo);
        if (NBlankable.isBlank(repo.getOwner())) {
            cmdLine.throwMissingArgument("--owner");
        }
        if (NBlankable.isBlank(repo.getRepository())) {
            cmdLine.throwMissingArgument("--repo");
        }
        // A blank branch is not an error; it is filled with "master".
        if (NBlankable.isBlank(repo.getBranch())) {
            repo.setBranch("master");
        }
        if (NBlankable.isBlank(repo.getGitHost())) {
            // A blank host is reported as a missing --host. Any other value must equal github or
            // bitbucket ignoring case, so "GitHub" passes.
            cmdLine.throwMissingArgument("--host");
        } else if (!"github".equalsIgnoreCase(repo.getGitHost())
                && !"bitbucket".equalsIgnoreCase(repo.getGitHost())) {
            cmdLine.throwUnexpectedArgument(NMsg.ofMissingValue("Git host is Invalid. Only  github, and bitbucket are available "));
        }
    }

    public CodeMetric[] getCodeMetrics() {
        return codeMetrics;
    }

    public GitMetricsRequest setCodeMetrics(CodeMetric[] codeMetrics) {
        this.codeMetrics = codeMetrics;
        return this;
    }

    public String getOutputFilePrefix() {
        return outputFilePrefix;
    }

    public GitMetricsRequest setOutputFilePrefix(String outputFilePrefix) {
        this.outputFilePrefix = outputFilePrefix;
        return this;
    }

    public String getOutputFolder() {
        return outputFolder;
    }

    public GitMetricsRequest setOutputFolder(String outputFolder) {
        this.outputFolder = outputFolder;
        return this;
    }

    public GitMetricsRequest resetRepositories() {
        // A new list is assigned instead of clearing the old one, so a list obtained earlier from
        // getRepositories keeps its entries.
        this.repositories = new ArrayList<>();
        return this;
    }

    public GitMetricsRequest setRepositories(String[] repos) {
        resetRepositories();
        addRepositories(repos);
        return this;
    }

    public GitMetricsRequest addRepositories(String[] repos) {
        // Each name becomes a RepositoryModel with only its repository name set; owner, branch and
        // host stay unset.
        return addRepositories(Arrays.stream(repos).map(x -> new RepositoryModel().setRepository(x)).collect(Collectors.toList()));
    }

    public GitMetricsRequest addRepositories(List<RepositoryModel> others) {
        if (others != null) {
            for (RepositoryModel other : others) {
                if (other != null) {
                    // Null entries are skipped, and the list is created here if it was set to
                    // null.
                    if (this.repositories == null) {
                        this.repositories = new ArrayList<>();
                    }
                    this.repositories.add(other);
                }
            }
        }
        return this;
    }

    public List<RepositoryModel> getRepositories() {
        return repositories;
    }

    public GitMetricsRequest setRepositories(List<RepositoryModel> repositories) {
        this.repositories = repositories;
        return this;
    }

    public Set<String> getAuthorsList() {
        return authorsList;
    }

    public GitMetricsRequest setAuthorsList(Set<String> authorsList) {
        this.authorsList = authorsList;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public GitMetricsRequest setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getTo() {
        return to;
    }

    public GitMetricsRequest setTo(String to) {
        this.to = to;
        return this;
    }

    public Synonyms getSynonyms() {
        return synonyms;
    }

    /** the synonyms to add to, made when first needed (null means the configured ones) */
    private Synonyms ensureSynonyms() {
        // The set is created on the first add, so getSynonyms returns null until a synonym is
        // added or a set is supplied.
        if (synonyms == null) {
            synonyms = new Synonyms();
        }
        return synonyms;
    }

    public GitMetricsRequest setSynonyms(Synonyms synonyms) {
        this.synonyms = synonyms;
        return this;
    }

    public DateMode[] getGroupBy() {
        return groupBy;
    }

    public GitMetricsRequest setGroupBy(DateMode... groupBy) {
        // The varargs array is stored as given, so one call replaces every grouping mode.
        this.groupBy = groupBy;
        return this;
    }

    public GitMetricsRequest addExcludedUsers(String[] others) {
        return addExcludedUsers(Arrays.asList(others));
    }

    public GitMetricsRequest addExcludedUsers(List<String> others) {
        if (others != null) {
            for (String other : others) {
                if (this.excludedUsers == null) {
                    this.excludedUsers = new HashSet<>();
                }
                // Each entry can hold several names separated by ',' or ';', e.g. ["a,b", "c"]
                // adds a, b and c.
                this.excludedUsers.addAll(Arrays.asList(NStringUtils.split(other, ",;", true, true).toArray(new String[0])));
            }
        }
        return this;
    }

    public GitMetricsRequest addIncludedUsers(String[] others) {
        return addIncludedUsers(Arrays.asList(others));
    }

    public GitMetricsRequest addIncludedUsers(List<String> others) {
        if (others != null) {
            for (String other : others) {
                if (this.includedUsers == null) {
                    this.includedUsers = new HashSet<>();
                }
                // Same splitting as for excluded users, e.g. "x;y" adds x and y.
                this.includedUsers.addAll(Arrays.asList(NStringUtils.split(other, ",;", true, true).toArray(new String[0])));
            }
        }
        return this;
    }

    public GitMetricsRequest addSynonym(Synonym... others) {
        if (others != null) {
            for (Synonym other : others) {
                // Synonyms are added one at a time into the set created on the first add.
                ensureSynonyms().addSynonym(other);
            }
        }
        return this;
    }

    public GitMetricsRequest addSynonyms(Synonyms others) {
        ensureSynonyms().addSynonyms(others);
        return this;
    }

    public GitMetricsRequest addSynonyms(List<Synonym> others) {
        if (others != null) {
            for (Synonym other : others) {
                ensureSynonyms().addSynonym(other);
            }
        }
        return this;
    }

    public Set<String> getIncludedUsers() {
        return includedUsers;
    }

    public GitMetricsRequest setIncludedUsers(Set<String> includedUsers) {
        this.includedUsers = includedUsers;
        return this;
    }

    public Set<String> getExcludedUsers() {
        return excludedUsers;
    }

    public GitMetricsRequest setExcludedUsers(Set<String> excludedUsers) {
        this.excludedUsers = excludedUsers;
        return this;
    }

    public Map<String, List<String>> getChartOptions() {
        return chartOptions;
    }

    public GitMetricsRequest setChartOptions(Map<String, List<String>> chartOptions) {
        this.chartOptions = chartOptions;
        return this;
    }

    public ChartType getChartType() {
        return chartType;
    }

    public GitMetricsRequest setChartType(ChartType chartType) {
        this.chartType = chartType;
        return this;
    }
}
