/*
 * Defines time buckets for grouping dates. stringOf turns a date into a bucket label, compare
 * orders two labels and expand lists every label between two bounds inclusive. Period-style labels
 * such as year-quarter or year-week are parsed back by the nested YearPeriod. YearPeriod holds a
 * year and a 1-based period and steps forward, wrapping into the next year. Each constant carries
 * an id derived from its name, which parse matches against user input.
 */
package net.obnevex.nops.module.gitreview.model;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.time.temporal.WeekFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.obnevex.nuts.util.NEnum;
import net.obnevex.nuts.util.NEnumUtils;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NOptional;

public enum DateMode implements NEnum {
    DATE,
    DAY_OF_WEEK,
    MONTH,
    QUARTER,
    SEMESTER,
    YEAR,
    WEEK,
    TWO_WEEKS,
    ALL
    ;

    /**
     * Computed once in the constructor from the constant name, and used by parse for matching that
     * ignores naming format.
     */
    private final String id;

    /**
     * Delegates to NEnumUtils.parseEnum and supplies a fallback that compares the normalized input
     * with each constant's id, ignoring naming format differences.
     */
    public static NOptional<DateMode> parse(String value) {
        return NEnumUtils.parseEnum(value, DateMode.class,
                new Function<NEnumUtils.NEnumCandidate, NOptional<DateMode>>() {
                    @Override
                    public NOptional<DateMode> apply(NEnumUtils.NEnumCandidate enumValue) {
                        for (DateMode dateMode : DateMode.values()) {
                            if (NNameFormat.equalsIgnoreFormat(enumValue.normalizedValue(), dateMode.id())) {
                                return NOptional.of(dateMode);
                            }
                        }
                        return null;
                    }
                });
    }

    DateMode() {
        this.id = NNameFormat.ID_NAME.format(name());
    }

    @Override
    public String id() {
        return id;
    }

    /**
     * Labels use US short names. For 2024-05-17, MONTH gives 2024-May, QUARTER gives 2024-Q2,
     * SEMESTER gives 2024-S1 and DAY_OF_WEEK gives Fri.
     */
    public String stringOf(LocalDate d) {
        switch (this) {
            case ALL: {
                return "all";
            }
            case DATE: {
                return d.toString();
            }
            case DAY_OF_WEEK: {
                return d.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US);
            }
            case YEAR: {
                return String.valueOf(d.getYear());
            }
            case MONTH: {
                int year = d.getYear();
                return year + "-" + d.getMonth().getDisplayName(TextStyle.SHORT, Locale.US);
            }
            case QUARTER: {
                int year = d.getYear();
                int value = d.getMonth().getValue();
                // Integer division maps months 1 to 3 to quarter 1, months 4 to 6 to quarter 2 and
                // so on; month 5 gives 1 + 4/3 = 2.
                int q = 1 + (value - 1) / 3;
                return year + "-Q" + q;
            }
            case SEMESTER: {
                int year = d.getYear();
                int value = d.getMonth().getValue();
                // Months 1 to 6 give 1 and months 7 to 12 give 2; for example, month 7 gives 1 +
                // 6/6 = 2.
                int q = 1 + (value - 1) / 6;
                return year + "-S" + q;
            }
            case WEEK: {
                // Week numbering follows the JVM default locale, so the first day of the week and
                // the start of week 1 can differ between machines. The year is the week-based year
                // of that week number, so late December can belong to week 1 of the next year.
                WeekFields weekFields = WeekFields.of(Locale.getDefault());
                int year = d.get(weekFields.weekBasedYear());
                int weekNumber = d.get(weekFields.weekOfWeekBasedYear());
                // %3d pads with spaces, so week 7 renders as "2024-W  7"; YearPeriod trims those
                // spaces when it reads the label back.
                return year + "-W" + String.format("%3d", weekNumber);
            }
            case TWO_WEEKS: {
                WeekFields weekFields = WeekFields.of(Locale.getDefault());
                int year = d.get(weekFields.weekBasedYear());
                int weekNumber = d.get(weekFields.weekOfWeekBasedYear());
                // Two consecutive weeks share one index: week 7 gives 1 + 6/2 = 4 and week 8 gives
                // 1 + 7/2 = 4, rendered as "2024-bW 4".
                int twoWeekNumber = 1 + (weekNumber - 1) / 2;
                return year + "-bW" + String.format("%2d", twoWeekNumber);
            }
        }
        throw new IllegalArgumentException("unsupported");
    }

    /**
     * Maps a US short day name, compared without case, to its DayOfWeek ordinal with Monday as 0;
     * any other text throws.
     */
    private int dayOfWeekToOrdinal(String dayOfWeek) {
        for (DayOfWeek value : DayOfWeek.values()) {
            if (value.getDisplayName(TextStyle.SHORT, Locale.US).equalsIgnoreCase(dayOfWeek)) {
                return value.ordinal();
            }
        }
        throw new IllegalArgumentException("unsupported day of week: " + dayOfWeek);
    }

    /**
     * Orders two labels by the periods they denote rather than as text. DATE parses ISO dates,
     * YEAR parses integers and DAY_OF_WEEK puts Monday first.
     */
    public int compare(String first, String second) {
        switch (this) {
            case WEEK:
            case TWO_WEEKS:
            case MONTH:
            case SEMESTER:
            case QUARTER: {
                // These modes parse both labels into YearPeriod and compare them by year, then by
                // period number.
                return new YearPeriod(first).compareTo(new YearPeriod(second));
            }
            case ALL: {
                // ALL has the single label "all", so any two labels are equal.
                return 0;
            }
            case DATE: {
                LocalDate from = LocalDate.parse(first);
                LocalDate to = LocalDate.parse(second);
                return from.compareTo(to);
            }
            case DAY_OF_WEEK: {
                return Integer.compare(dayOfWeekToOrdinal(first), dayOfWeekToOrdinal(second));
            }
            case YEAR: {
                int from = Integer.parseInt(first);
                int to = Integer.parseInt(second);
                return Integer.compare(from, to);
            }
        }
        throw new IllegalArgumentException("unsupported");
    }

    /**
     * Bounds are inclusive, and every loop stops once the current value passes max. So a min later
     * than max yields an empty list in every mode except ALL.
     */
    public List<String> expand(String min, String max) {
        switch (this) {
            case ALL: {
                return new ArrayList<>(Arrays.asList("all"));
            }
            case DATE: {
                LocalDate from = LocalDate.parse(min);
                LocalDate to = LocalDate.parse(max);
                List<LocalDate> dateList = new ArrayList<>();
                // Steps one day at a time, so a range produces one label per calendar day.
                while (!from.isAfter(to)) {
                    dateList.add(from);
                    from = from.plusDays(1);
                }
                return dateList.stream().map(x -> x.toString()).collect(Collectors.toList());
            }
            case DAY_OF_WEEK: {
                // periods are 1-based (1..7) so that they wrap correctly with incModulo(7)
                YearPeriod from = new YearPeriod(1, dayOfWeekToOrdinal(min) + 1);
                YearPeriod to = new YearPeriod(1, dayOfWeekToOrdinal(max) + 1);
                List<YearPeriod> dateList = new ArrayList<>();
                while (!from.isAfter(to)) {
                    dateList.add(from);
                    from = from.incModulo(7);
                }
                // period - 1 turns the 1-based period back into an index into DayOfWeek.values().
                return dateList.stream().map(x -> DayOfWeek.values()[x.period - 1].getDisplayName(TextStyle.SHORT, Locale.US)).collect(Collectors.toList());
            }
            case YEAR: {
                int from = Integer.parseInt(min);
                int to = Integer.parseInt(max);
                List<Integer> dateList = new ArrayList<>();
                while (from <= to) {
                    dateList.add(from);
                    from++;
                }
                return dateList.stream().map(x -> x.toString()).collect(Collectors.toList());
            }
            case MONTH: {
                YearPeriod from = new YearPeriod(min);
                YearPeriod to = new YearPeriod(max);
                List<YearPeriod> dateList = new ArrayList<>();
                while (!from.isAfter(to)) {
                    dateList.add(from);
                    // incModulo(12) wraps month 12 to month 1 of the next year.
                    from = from.incModulo(12);
                }
                return dateList.stream().map(x -> x.year + "-" + Month.of(x.period).getDisplayName(TextStyle.SHORT, Locale.US)).collect(Collectors.toList());
            }
            case QUARTER: {
                YearPeriod from = new YearPeriod(min);
                YearPeriod to = new YearPeriod(max);
                List<YearPeriod> dateList = new ArrayList<>();
                while (!from.isAfter(to)) {
                    dateList.add(from);
                    // For example, expanding 2023-Q4 to 2024-Q1 steps from (2023,4) to (2024,1)
                    // and yields "2023-Q4" and "2024-Q1", as stringOf does.
                    from = from.incModulo(4);
                }
                return dateList.stream().map(x -> String.format("%4d-Q%d", x.year, x.period)).collect(Collectors.toList());
            }
            case SEMESTER: {
                YearPeriod from = new YearPeriod(min);
                YearPeriod to = new YearPeriod(max);
                List<YearPeriod> dateList = new ArrayList<>();
                while (!from.isAfter(to)) {
                    dateList.add(from);
                    from = from.incModulo(2);
                }
                return dateList.stream().map(x -> String.format("%4d-S%d", x.year, x.period)).collect(Collectors.toList());
            }
            case WEEK: {
                YearPeriod from = new YearPeriod(min);
                YearPeriod to = new YearPeriod(max);
                List<YearPeriod> dateList = new ArrayList<>();
                while (!from.isAfter(to)) {
                    dateList.add(from);
                    // Stepping wraps the last week of the week-based year (52 or 53) to week 1 of
                    // the next year.
                    from = from.incModulo(weeksIn(from.year));
                }
                return dateList.stream().map(x -> String.format("%4d-W%3d", x.year, x.period)).collect(Collectors.toList());
            }
            case TWO_WEEKS: {
                YearPeriod from = new YearPeriod(min);
                YearPeriod to = new YearPeriod(max);
                List<YearPeriod> dateList = new ArrayList<>();
                while (!from.isAfter(to)) {
                    dateList.add(from);
                    // Advances one bucket per step and wraps past the last bucket of the year (26,
                    // or 27 when the year has a week 53) into the next year; for example,
                    // (2024,26) becomes (2025,1).
                    from = from.incModulo(1 + (weeksIn(from.year) - 1) / 2);
                }
                return dateList.stream().map(x -> String.format("%4d-bW%2d", x.year, x.period)).collect(Collectors.toList());
            }
        }
        throw new IllegalArgumentException("unsupported");
    }

    /**
     * The number of weeks (52 or 53) of the week-based year, numbered as stringOf does.
     */
    private static int weeksIn(int year) {
        return (int) LocalDate.of(year, 7, 1).range(WeekFields.of(Locale.getDefault()).weekOfWeekBasedYear()).getMaximum();
    }

    /**
     * Holds a year and a period number within that year, and orders pairs by year, then period.
     * The shown code never changes an instance after construction; stepping returns a new one.
     */
    private static class YearPeriod {
        private int year;
        private int period;

        /**
         * Expects text split on "-", with the year before the dash and the period part after it;
         * for example, "2024-Q 2" gives year 2024 and period 2.
         */
        public YearPeriod(String text) {
            String[] parts = text.split("-");
            this.year = Integer.parseInt(parts[0]);
            this.period = parsePeriod(parts[1]);
        }

        /**
         * Trims surrounding spaces, then strips every leading '0', so " 07" becomes "7".
         */
        private String removeLeadingZeros(String s) {

            s = s.trim();
            while (s.length() >= 0 && s.startsWith("0")) {
                s = s.substring(1);
            }
            return s;
        }

        private boolean isIntAt(String s, int index) {
            String ss = removeLeadingZeros(s.substring(index));
            return NLiteral.of(ss).asInt().isPresent();
        }

        private int toIntAt(String s, int index) {
            String ss = removeLeadingZeros(s.substring(index));
            return NLiteral.of(ss).asInt().get();
        }

        /**
         * Tries the prefixed forms first: w, q and s, then bw with two prefix characters. It then
         * tries a bare integer, a US short day name and finally a US short month name, all matched
         * without case. Day names map to their enum ordinal, month names to their month number (1
         * to 12). A prefix counts only when a number follows it, so a name like Sep falls through
         * the s check to the month lookup.
         */
        private int parsePeriod(String s) {
            if (s.toLowerCase().startsWith("w")
                    && isIntAt(s, 1)) {
                return toIntAt(s, 1);
            }
            if (s.toLowerCase().startsWith("q")
                    && isIntAt(s, 1)) {
                return toIntAt(s, 1);
            }
            if (s.toLowerCase().startsWith("s")
                    && isIntAt(s, 1)) {
                return toIntAt(s, 1);
            }
            if (s.toLowerCase().startsWith("bw")
                    && isIntAt(s, 2)) {
                return toIntAt(s, 2);
            }
            NLiteral li = NLiteral.of(s);
            if (li.asInt().isPresent()) {
                return li.asInt().get();
            }
            for (DayOfWeek value : DayOfWeek.values()) {
                if (value.getDisplayName(TextStyle.SHORT, Locale.US).equalsIgnoreCase(s)) {
                    return value.ordinal();
                }
            }
            for (Month value : Month.values()) {
                if (value.getDisplayName(TextStyle.SHORT, Locale.US).equalsIgnoreCase(s)) {
                    return value.getValue();
                }
            }
            throw new IllegalArgumentException("unsupported "+s);
        }

        public YearPeriod(int year, int period) {
            this.year = year;
            this.period = period;
        }

        /**
         * Advances by one period; for example, (2024,12).incModulo(12) gives (2025,1).
         */
        public YearPeriod incModulo(int mod) {
            return plusModulo(1, mod);
        }

        /**
         * Periods run from 1 to mod, and each step that passes mod resets the period to 1 and adds
         * a year. Zero or negative steps return an equal new instance.
         */
        public YearPeriod plusModulo(int steps, int mod) {
            int newYear = year;
            int newPeriod = period;
            while (steps > 0) {
                steps--;
                newPeriod++;
                if (newPeriod > mod) {
                    newPeriod = 1;
                    newYear++;
                }
            }
            return new YearPeriod(newYear, newPeriod);
        }

        /**
         * Returns -1, 0 or 1, comparing years first and looking at periods only when the years
         * match.
         */
        public int compareTo(YearPeriod other) {
            if (other.year > year) {
                return -1;
            }
            if (other.year < year) {
                return 1;
            }
            if (other.period > period) {
                return -1;
            }
            if (other.period < period) {
                return 1;
            }
            return 0;
        }

        public boolean isAfter(YearPeriod other) {
            return compareTo(other) > 0;
        }

        public boolean isBefore(YearPeriod other) {
            return compareTo(other) < 0;
        }


    }
}
