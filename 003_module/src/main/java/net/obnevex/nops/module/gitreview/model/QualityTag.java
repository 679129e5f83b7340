/*
 * Fixed set of code-review findings, each carrying the display label shown to readers.
 */
package net.obnevex.nops.module.gitreview.model;

public enum QualityTag {
    BUG_INTRO("Bug / Crash Risk"),

    SECURITY_ISSUE("Security Issue"),

    HIGH_COMPLEXITY("High Complexity"),
    ARCH_VIOLATION("Architecture Violation"),

    PERFORMANCE_ISSUE("Performance Issue"),
    RESOURCE_LEAK("Resource Leak"),

    MISSING_TEST("Missing Test"),

    TECH_DEBT_ADDED("Added Tech Debt"),

    READABILITY_GOOD("Improved Readability"),
    DEFENSIVE_CODE("Defensive Programming");

    public final String label;

    QualityTag(String label) {
        this.label = label;
    }

    /**
     * Matches the label exactly and case-sensitively; returns null for an unknown or null label.
     */
    public static QualityTag fromLabel(String label) {
        for (QualityTag t : QualityTag.values()) {
            if(t.label.equals(label)) {
                return t;
            }
        }
        return null;
    }
}
