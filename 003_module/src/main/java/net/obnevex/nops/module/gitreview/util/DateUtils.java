/*
 * Expands a date range into a list holding each day in turn.
 */
package net.obnevex.nops.module.gitreview.util;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class DateUtils {

    /**
     * Both ends are inclusive: from equal to to gives one element, from after to gives an empty
     * list, and a null bound throws when the loop compares or steps.
     */
    public static List<LocalDate> expandDates(LocalDate from, LocalDate to) {
        LocalDate d = from;
        List<LocalDate> dateList = new ArrayList<>();
        while (!d.isAfter(to)) {
            dateList.add(d);
            d = d.plusDays(1);
        }
        return dateList;
    }

}
