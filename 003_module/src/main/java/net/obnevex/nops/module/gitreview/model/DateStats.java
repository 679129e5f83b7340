/*
 * Holds per-user statistics for one date label and merges them by user name. The add methods
 * rebuild the list through a LinkedHashMap keyed by name, so entries with equal names collapse
 * into one via UserStats.add while first-seen order is kept. Those methods change this object in
 * place and return it. applySynonyms, copy and expandUsers return new objects instead.
 */
package net.obnevex.nops.module.gitreview.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obnevex.nops.module.git.Synonyms;

public class DateStats {
    private String date;
    private List<UserStats> userStats = new ArrayList<>();

    public DateStats() {

    }

    public DateStats(String date, List<UserStats> userStats) {
        this.date = date;
        this.userStats = userStats;
    }
    /**
     * Renames each user with synonyms.id and merges the users mapped to the same id into fresh
     * UserStats; for example, names a and b both mapped to x yield one entry x.
     */
    public DateStats applySynonyms(Synonyms synonyms) {
        Map<String, UserStats> all = new LinkedHashMap<>();
        for (UserStats userStat : userStats) {
            String newName = synonyms.id(userStat.getName());
            UserStats r = all.computeIfAbsent(newName, nn -> new UserStats(nn));
            r.add(userStat);
        }
        return new DateStats(date,new ArrayList<>(all.values()));
    }


    public DateStats(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public List<UserStats> getUserStats() {
        return userStats;
    }

    public void setUserStats(List<UserStats> userStats) {
        this.userStats = userStats;
    }


    public DateStats add(DateStats o) {
        return add(o == null ? null : o.getUserStats());
    }

    /**
     * Merges the current entries and o by name, which also merges any duplicates already in this
     * list. A null list and null entries in o are skipped.
     */
    public DateStats add(List<UserStats> o) {
        Map<String, UserStats> nm = new LinkedHashMap<>();
        for (UserStats userStat : getUserStats()) {
            UserStats u = nm.computeIfAbsent(userStat.getName(), UserStats::new);
            u.add(userStat);
        }
        if (o != null) {
            for (UserStats userStat : o) {
                if (userStat != null) {
                    UserStats u = nm.computeIfAbsent(userStat.getName(), UserStats::new);
                    u.add(userStat);
                }
            }
        }
        this.setUserStats(new ArrayList<>(nm.values()));
        return this;
    }

    /**
     * Works like the list form for a single entry, and a null entry still merges the existing
     * duplicates.
     */
    public DateStats add(UserStats o) {
        Map<String, UserStats> nm = new LinkedHashMap<>();
        for (UserStats userStat : getUserStats()) {
            UserStats u = nm.computeIfAbsent(userStat.getName(), UserStats::new);
            u.add(userStat);
        }
        if (o != null) {
            UserStats u = nm.computeIfAbsent(o.getName(), UserStats::new);
            u.add(o);
        }
        this.setUserStats(new ArrayList<>(nm.values()));
        return this;
    }

    /**
     * Each non-null entry is copied with UserStats.copy, and null entries are dropped.
     */
    public DateStats copy() {
        DateStats o = new DateStats();
        o.date = this.date;
        o.userStats = new ArrayList<>();
        for (UserStats m : this.userStats) {
            if (m != null) {
                o.userStats.add(m.copy());
            }
        }
        return o;
    }

    /**
     * Returns a copy padded with an empty UserStats for every name in allUsers that is missing
     * here. The caller's set is copied first so it stays unchanged, and the padding follows
     * HashSet iteration order.
     */
    public DateStats expandUsers(Set<String> allUsers) {
        DateStats d2 = new DateStats(this.date);
        allUsers = new HashSet<>(allUsers);
        for (UserStats userStat : userStats) {
            d2.userStats.add(userStat.copy());
            allUsers.remove(userStat.getName());
        }
        for (String u : allUsers) {
            d2.userStats.add(new UserStats(u));
        }
        return d2;
    }
}
