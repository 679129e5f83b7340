/*
 * Names a fixed set of date-time format patterns, each flagged by curr to tell a current-time
 * format apart from an initial-time one.
 */
package net.obnevex.nops.util;

public enum CommonDateFormat {
    CURR_DATETIME(true, "yyyy-MM-dd'T'HH:mm'Z'"),
    CURR_DATETIME_SAFE(true, "yyyyMMdd-HHmmss"),
    CURR_DATETIME_ZIPPED(true, "yyyyMMddHHmmss"),
    CURR_TODAY(true, "yyyy-MM-dd"),
    CURR_TODAY_ZIPPED(true, "yyyyMMdd"),
    INIT_DATETIME(false, "yyyy-MM-dd'T'HH:mm'Z'"),
    INIT_DATETIME_SAFE(false, "yyyyMMdd-HHmmss"),
    INIT_DATETIME_ZIPPED(false, "yyyyMMddHHmmss"),
    INIT_TODAY(false, "yyyy-MM-dd");
    private String pattern;
    /**
     * True for the CURR_ constants and false for the INIT_ ones; the pattern alone cannot tell
     * them apart, since several patterns repeat across both groups.
     */
    private boolean curr;

    private CommonDateFormat(boolean curr, String pattern) {
        this.curr = curr;
        this.pattern = pattern;
    }

    public boolean curr() {
        return curr;
    }

    public String pattern() {
        return pattern;
    }
}
