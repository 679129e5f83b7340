/*
 * Holds per-period Git activity as a list of DateStats, each carrying the UserStats of one date
 * label, tagged with the DateMode that says what a label means. Nearly every transform builds a
 * new DatesStats and leaves this one unchanged; addAll and both add methods instead rewrite this
 * instance's list in place. Ungrouped data uses DateMode.DATE, and groupBy can only regroup from
 * that mode. filterUsers, excludeUsers and groupBy collect through a HashMap, so their output
 * order is arbitrary; sort() returns a copy ordered by name and by dateMode.compare, and expand()
 * fills gaps between the first and last label so every period appears with every user.
 */
package net.obnevex.nops.module.gitreview.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.obnevex.nops.module.git.Synonyms;
import net.obnevex.nuts.util.NBlankable;

public class DatesStats {
    /**
     * Meaning of each DateStats date string: ISO dates for DATE, otherwise whatever labels this
     * mode's stringOf produced.
     */
    private DateMode dateMode;
    private List<DateStats> dates = new ArrayList<>();

    public DatesStats(DateMode dateMode) {
        this.dateMode = dateMode;
    }

    public DatesStats(DateMode dateMode, Collection<DateStats> dates) {
        this.dateMode = dateMode;
        this.dates = new ArrayList<>(dates);
    }

    public DatesStats applySynonyms(Synonyms synonyms) {
        DatesStats d2 = new DatesStats(this.dateMode);
        for (DateStats d : dates) {
            d2.dates.add(d.applySynonyms(synonyms));
        }
        return d2;
    }

    /**
     * Keeps only users the predicate accepts; a date whose users all fail is dropped entirely, and
     * a null predicate returns a plain copy.
     */
    public DatesStats filterUsers(Predicate<String> userFilter) {
        if (userFilter == null) {
            return copy();
        }
        DatesStats d2 = new DatesStats(this.dateMode);
        Map<String, DateStats> currMap = new HashMap<>();
        for (DateStats date : dates) {
            List<UserStats> userStats = date.getUserStats().stream().filter(d -> userFilter.test(d.getName())).collect(Collectors.toList());
            if (!userStats.isEmpty()) {
                DateStats u = currMap.computeIfAbsent(date.getDate(), DateStats::new);
                u.add(userStats);
            }
        }
        d2.dates.addAll(currMap.values());
        return d2;
    }

    /**
     * Inverse of filterUsers for a fixed name set; values must not be null whenever any date
     * exists, or contains throws NullPointerException.
     */
    public DatesStats excludeUsers(Set<String> values) {
        DatesStats d2 = new DatesStats(this.dateMode);
        Map<String, DateStats> currMap = new HashMap<>();
        for (DateStats date : dates) {
            List<UserStats> userStats = date.getUserStats().stream().filter(x -> !values.contains(x.getName())).collect(Collectors.toList());
            if (!userStats.isEmpty()) {
                DateStats u = currMap.computeIfAbsent(date.getDate(), DateStats::new);
                u.add(userStats);
            }
        }
        d2.dates.addAll(currMap.values());
        return d2;
    }

    /**
     * A null target means DATE, and a matching mode just copies; any other regrouping needs this
     * data still at DATE, or it throws IllegalArgumentException.
     */
    public DatesStats groupBy(DateMode type) {
        if (type == null) {
            type = DateMode.DATE;
        }
        if (type == this.dateMode) {
            return copy();
        }
        if (this.dateMode != DateMode.DATE) {
            throw new IllegalArgumentException("already grouped");
        }
        DatesStats d2 = new DatesStats(type);
        Map<String, DateStats> currMap = new HashMap<>();
        for (DateStats date : this.dates) {
            // Each date must parse as an ISO-8601 local date, or LocalDate.parse throws; dates
            // that produce the same label are summed into one DateStats under it.
            String label = type.stringOf(LocalDate.parse(date.getDate()));
            DateStats u = currMap.computeIfAbsent(label, DateStats::new);
            for (UserStats userStat : date.getUserStats()) {
                u.add(userStat);
            }
        }
        d2.dates.addAll(currMap.values());
        return d2;
    }

    /**
     * An empty list returns an empty result with the same mode.
     */
    public DatesStats expand() {
        DatesStats d2 = new DatesStats(dateMode);
        if (dates.isEmpty()) {
            return d2;
        }
        Set<String> allUsers = dates.stream().flatMap(x -> x.getUserStats().stream().map(y -> y.getName())).collect(Collectors.toSet());
        // Sorted as strings, so the first and last entries bound the range handed to
        // dateMode.expand.
        List<String> allDates = dates.stream().map(x -> x.getDate()).sorted().collect(Collectors.toList());
        List<String> expected = dateMode.expand(allDates.get(0), allDates.get(allDates.size() - 1));
        // Collectors.toMap throws IllegalStateException if two entries share a date, so labels
        // must be unique here.
        Map<String, DateStats> currMap = dates.stream().collect(Collectors.toMap(x -> x.getDate(), x -> x));
        // Only labels listed by expand are emitted; a missing label gets an empty DateStats, and
        // each entry goes through expandUsers with the full user set.
        for (String localDate : expected) {
            if (!currMap.containsKey(localDate)) {
                DateStats ds = new DateStats();
                ds.setDate(localDate);
                d2.dates.add(ds.expandUsers(allUsers));
            } else {
                DateStats r = currMap.get(localDate);
                d2.dates.add(r.expandUsers(allUsers));
            }
        }
        return d2;
    }

    /**
     * Sorts the copy's per-date user lists in place, so those lists must be mutable and no user
     * name may be null for Comparator.comparing.
     */
    public DatesStats sort() {
        DatesStats d2 = copy();
        for (DateStats date : d2.dates) {
            date.getUserStats().sort(Comparator.comparing(UserStats::getName));
        }
        d2.dates.sort((first, second) -> {
            return d2.dateMode.compare(first.getDate(), second.getDate());
        });
        return d2;
    }

    /**
     * Merges entries with equal dates from this and o into one DateStats each, keeping first-seen
     * order via LinkedHashMap; entries with blank dates are dropped, and the result replaces this
     * list.
     */
    public DatesStats addAll(DatesStats o) {
        if (o != null) {
            LinkedHashMap<String, DateStats> byDate = new LinkedHashMap<>();
            for (DateStats t : this.dates) {
                if (!NBlankable.isBlank(t.getDate())) {
                    DateStats m = byDate.get(t.getDate());
                    if (m == null) {
                        m = new DateStats();
                        m.setDate(t.getDate());
                        m.setUserStats(new ArrayList<>());
                        byDate.put(t.getDate(), m);
                    }
                    m.add(t);
                }
            }
            for (DateStats t : o.dates) {
                if (!NBlankable.isBlank(t.getDate())) {
                    DateStats m = byDate.get(t.getDate());
                    if (m == null) {
                        m = new DateStats();
                        m.setDate(t.getDate());
                        m.setUserStats(new ArrayList<>());
                        byDate.put(t.getDate(), m);
                    }
                    m.add(t);
                }
            }
            this.dates.clear();
            this.dates.addAll(byDate.values());

        }
        return this;
    }

    /**
     * Returns the live list, so changes made through it change this object.
     */
    public List<DateStats> dates() {
        return dates;
    }

    /**
     * Removes every user whose name differs from user, compared with Objects.equals so a null user
     * keeps only unnamed entries; dates stay even when left empty.
     */
    public DatesStats retainUser(String user) {
        DatesStats uds = copy();
        for (DateStats date : uds.dates()) {
            Iterator<UserStats> iterator = date.getUserStats().iterator();
            while (iterator.hasNext()) {
                UserStats u = iterator.next();
                if (!Objects.equals(u.getName(), user)) {
                    iterator.remove();
                }
            }
        }
        return uds;
    }

    public DatesStats removeUser(String user) {
        DatesStats uds = copy();
        for (DateStats date : uds.dates()) {
            Iterator<UserStats> iterator = date.getUserStats().iterator();
            while (iterator.hasNext()) {
                UserStats u = iterator.next();
                if (Objects.equals(u.getName(), user)) {
                    iterator.remove();
                }
            }
        }
        return uds;
    }

    /**
     * Built through addAll, so the copy also merges duplicate dates and drops blank-dated entries.
     */
    public DatesStats copy() {
        return new DatesStats(this.dateMode).addAll(this);
    }

    /**
     * Rebuilds the list merging duplicate dates; unlike addAll, existing blank or null dates are
     * kept as keys, while a blank date argument makes the given users be ignored.
     */
    public void add(String date, List<UserStats> value) {
        LinkedHashMap<String, DateStats> byDate = new LinkedHashMap<>();
        for (DateStats d : this.dates) {
            String key = d.getDate();
            DateStats m = byDate.get(key);
            if (m == null) {
                m = new DateStats();
                m.setDate(key);
                m.setUserStats(new ArrayList<>());
                byDate.put(key, m);
            }
            m.add(d);
        }
        for (UserStats t : value) {
            if (!NBlankable.isBlank(date)) {
                DateStats m = byDate.get(date);
                if (m == null) {
                    m = new DateStats();
                    m.setDate(date);
                    m.setUserStats(new ArrayList<>());
                    byDate.put(date, m);
                }
                m.add(t);
            }
        }
        this.dates.clear();
        this.dates.addAll(byDate.values());
    }

    /**
     * Appends to the first entry whose date equals date (null allowed), else adds a new entry at
     * the end, without merging or blank checks.
     */
    public DatesStats add(String date, UserStats us) {
        DateStats old = dates.stream().filter(x -> Objects.equals(x.getDate(), date)).findFirst().orElse(null);
        if (old != null) {
            old.add(us);
        } else {
            DateStats ds = new DateStats();
            ds.setDate(date);
            ds.add(us);
            dates.add(ds);
        }
        return this;

    }

    /**
     * Collects distinct names across all dates; an unnamed user adds null to the set.
     */
    public Set<String> findUsers() {
        Set<String> allUsers = new HashSet<>();
        for (DateStats u : dates) {
            for (UserStats userStat : u.getUserStats()) {
                allUsers.add(userStat.getName());
            }
        }
        return allUsers;
    }
}
