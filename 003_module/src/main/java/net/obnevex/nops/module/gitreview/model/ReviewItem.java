/*
 * Pairs a QualityTag with a free-text comment; equality on both fields is what ReviewRecord uses
 * to reject duplicate findings.
 */
package net.obnevex.nops.module.gitreview.model;

import java.util.Objects;

public class ReviewItem {
    public QualityTag tag;
    public String comment;

    public ReviewItem() {
    }

    public ReviewItem(QualityTag tag, String comment) {
        this.tag = tag;
        this.comment = comment;
    }

    public QualityTag getTag() {
        return tag;
    }

    public ReviewItem setTag(QualityTag tag) {
        this.tag = tag;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public ReviewItem setComment(String comment) {
        this.comment = comment;
        return this;
    }

    /**
     * Prints "UNKNOWN" in place of a null tag, e.g. a null tag with comment "x" gives "UNKNOWN:
     * x".
     */
    public String toDisplayString() {
        return (tag != null ? tag.label : "UNKNOWN") + ": " + comment;
    }

    public ReviewItem copy() {
        return new ReviewItem(tag, comment);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        ReviewItem that = (ReviewItem) o;
        // Enum constants are singletons, so comparing tags with == is exact.
        return tag == that.tag && Objects.equals(comment, that.comment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(tag, comment);
    }
}
