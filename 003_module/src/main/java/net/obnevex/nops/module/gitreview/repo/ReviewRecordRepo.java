/*
 * Stores code review records as TSON files in two folders: one file per change hash holding a
 * single record, and one file per content hash holding an array of every record saved for the same
 * file path, line numbers and code lines. Saving writes the commit file and then rewrites the
 * matching content file, replacing any entry with the same change hash. Later lookups by content
 * hash can therefore find reviews made for identical code under another change. Loading parses
 * records field by field and turns a malformed record into null instead of throwing.
 */
package net.obnevex.nops.module.gitreview.repo;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.obnevex.nops.module.gitreview.impl.NOpsGitChange;
import net.obnevex.nops.module.gitreview.model.QualityTag;
import net.obnevex.nops.module.gitreview.model.ReviewItem;
import net.obnevex.nops.module.gitreview.model.ReviewRecord;
import net.obnevex.nops.module.gitreview.model.ReviewStatus;
import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;

public class ReviewRecordRepo {
    private NPath contentFolder;
    private NPath commitFolder;
    /**
     * Suffix shared by commit and content files, so a change hash "abc" maps to "abc.log.tson".
     */
    private final String fileExtension=".log.tson";

    /**
     * Places commit files under "commit" and content files under "content" inside the given
     * folder; the two-argument constructor takes the commit folder first.
     */
    public ReviewRecordRepo(NPath folder) {
        this(folder.resolve("commit"),folder.resolve("content"));
    }
    public ReviewRecordRepo(NPath commitFolder,NPath contentFolder) {
        this.commitFolder = commitFolder;
        this.contentFolder = contentFolder;
    }

    /**
     * Returns null when no content file exists, but an empty list when the file exists and cannot
     * be read or its root is not an array, so callers can tell "never saved" apart from
     * "unreadable".
     */
    public List<ReviewRecord> loadReviewListByHash(String contentHash) {
        NPath file = contentFolder.resolve(contentHash+ fileExtension);
        if (!file.isRegularFile()) {
            return null;
        }
        try {
            NArrayElement elem = NElementReader.ofTson().read(file).asArray().orNull();
            if (elem != null) {
                // Children that are not objects are dropped, and so is any child that
                // parseReviewRecord rejects; the remaining records keep their order in the file.
                return elem.children().stream()
                        .map(x -> x instanceof NObjectElement ? x : null)
                        .filter(Objects::nonNull).map(x -> parseReviewRecord((NObjectElement) x)).filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }
        } catch (Exception ex) {
            // unreadable content file: fall back to an empty list
        }
        return new ArrayList<>();
    }

    /**
     * Returns null if the commit file is missing, unreadable or not an object; in the last case
     * parseReviewRecord receives null and returns null.
     */
    public ReviewRecord loadCommitReview(String changeHash) {
        NPath file = commitFolder.resolve(changeHash+ fileExtension);
        if (file.isRegularFile()) {
            {
                try {
                    NObjectElement elem = NElementReader.ofTson().read(file).asObject().orNull();
                    return parseReviewRecord(elem);
                } catch (Exception ex) {
                    // unreadable commit file: treated as missing
                }
            }
        }
        return null;
    }

    /**
     * Missing string fields become null, while absent arrays leave the record's lists as the
     * ReviewRecord constructor set them. Any exception in here discards the whole record, not just
     * the bad field.
     */
    private ReviewRecord parseReviewRecord(NObjectElement elem) {
        if (elem != null) {
            try {
                ReviewRecord record = new ReviewRecord();
                record.commitHash = elem.getStringValue("commitHash").orElse(null);
                record.changeHash = elem.getStringValue("changeHash").orElse(null);
                record.filePath = elem.getStringValue("filePath").orElse(null);
                record.timestamp = elem.getStringValue("timestamp").orElse(null);
                // Parse line numbers
                NArrayElement lineNumbersElem = elem.getArray("lineNumbers").orElse(null);
                if (lineNumbersElem != null) {
                    record.lineNumbers = new ArrayList<>();
                    for (NElement e : lineNumbersElem) {
                        // Non-numeric entries are skipped, so a bad entry shortens the list
                        // instead of shifting the positions of the remaining numbers.
                        if (e.isNumber()) {
                            record.lineNumbers.add(e.asIntValue().orElse(0));
                        }
                    }
                }

                // Parse code lines
                NArrayElement codeLinesElem = elem.getArray("codeLines").orElse(null);
                if (codeLinesElem != null) {
                    record.codeLines = new ArrayList<>();
                    for (NElement e : codeLinesElem) {
                        if (e.isString()) {
                            record.codeLines.add(e.asStringValue().get());
                        }
                    }
                }

                // Parse status
                record.status = elem.getStringValue("status")
                        .map(x -> NBlankable.isBlank(x) ? null : ReviewStatus.valueOf(x.toUpperCase()))
                        .orElse(null);

                // Parse auto-review applied
                record.autoReviewApplied = elem.getBooleanValue("autoReviewApplied").orElse(false);

                // Parse review items
                NArrayElement reviewsElem = elem.getArray("reviews").orElse(null);
                if (reviewsElem != null) {
                    record.reviews = new ArrayList<>();
                    for (NElement e : reviewsElem) {
                        if (e.isObject()) {
                            NObjectElement obj = e.asObject().get();
                            ReviewItem item = new ReviewItem();
                            // Same rule as status: blank gives a null tag, and an unknown tag name
                            // rejects the entire record.
                            item.tag = obj.getStringValue("tag").map(x -> NBlankable.isBlank(x) ? null :QualityTag.valueOf(x.toUpperCase())).orElse(null);
                            item.comment = obj.getStringValue("comment").orElse(null);
                            record.addReview(item);
                        }
                    }
                }

                return record;
            } catch (Exception ex) {
                // malformed record: treated as missing
            }
        }

        return null;
    }

    /**
     * Mutates the argument: a null status becomes PENDING, and reviews is replaced by a fresh
     * list, so the caller sees both changes after the call.
     */
    public void saveCommitReview(ReviewRecord review) {
        if (review.status == null) {
            // No status at all yet (e.g. freshly initialised): treat as PENDING.
            review.status = ReviewStatus.PENDING;
        }
        // Passing through a LinkedHashSet drops reviews that ReviewItem equality treats as
        // duplicates and keeps the first-seen order.
        review.reviews = review.reviews==null?new ArrayList<>():
                new ArrayList<>(new LinkedHashSet<>(review.reviews));
        NObjectElement elem = serializeReviewRecord(review);
        NPath file = commitFolder.resolve(review.changeHash+ fileExtension);
        NElementWriter tsonWriter = NElementWriter.ofPlainTson();
        // mkParentDirs creates the commit folder on first save before the record is written.
        tsonWriter.println(elem, file.mkParentDirs());

        //remove from content
        String contentHash = computeContentHash(review);
        List<ReviewRecord> loadedRecords = loadReviewListByHash(contentHash);
        final List<ReviewRecord> contentElements = loadedRecords == null ? new ArrayList<>() : new ArrayList<>(loadedRecords);
        // An earlier entry for the same change hash is removed before the new one is appended.
        // Saving change B into a file holding [A, B] leaves [A, B'], with B' at the end.
        contentElements.removeIf(reviewRecord -> Objects.equals(reviewRecord.changeHash, review.changeHash));
        contentElements.add(review);
        NPath contentFile = contentFolder.resolve(contentHash + fileExtension);
        // The records are handed to the writer as objects here, not converted through
        // serializeReviewRecord as the commit file is.
        tsonWriter.println(contentElements, contentFile.mkParentDirs());
        tsonWriter.println(elem, file.mkParentDirs());
    }

    /**
     * Requires a non-blank commit hash, change hash, file path and status, plus a non-empty line
     * number list. The stored timestamp is always set to the current instant, so any timestamp
     * loaded earlier is replaced on each save.
     */
    public NObjectElement serializeReviewRecord(ReviewRecord review) {
        NAssert.requireNamedNonBlank(review, "review");
        NAssert.requireNamedNonBlank(review.commitHash, "review.commitHash");
        NAssert.requireNamedNonBlank(review.changeHash, "review.changeHash");
        NAssert.requireNamedNonBlank(review.filePath, "review.filePath");
        NAssert.requireNamedNonBlank(review.lineNumbers, "review.lineNumbers");
        NAssert.requireNamedTrue(!review.lineNumbers.isEmpty(), "review.lineNumbers.notEmpty");
        NAssert.requireNamedNonBlank(review.status, "review.status");
        NObjectElementBuilder builder = NObjectElementBuilder.of()
                .set("commitHash",review.commitHash)
                .set("changeHash",review.changeHash)
                .set("filePath",review.filePath)
                .set("lineNumbers",review.lineNumbers==null?null:NElement.ofIntArray(review.lineNumbers.toArray(new Integer[0])))
                .set("codeLines",review.codeLines==null?null:NElement.ofStringArray(review.codeLines.toArray(new String[0])))
                .set("status",NElement.ofEnum(review.status))
                .set("autoReviewApplied",review.autoReviewApplied)
                .set("reviews",review.reviews==null?null:
                                        NElement.ofArrayBuilder().addAll(
                                        review.reviews.stream().map(x ->
                                        NElement.ofObjectBuilder()
                                                .add("tag",NElement.ofEnum(x.tag))
                                                .add("comment",x.comment).build()
                                        ).toArray(NElement[]::new)
                            ).build())
                .set("timestamp",Instant.now().toString())
                ;
        return builder.build();
    }
    /**
     * Uses the change's added lines, so a change and a saved record with the same path, added line
     * numbers and added text get the same key. This is how a change finds reviews stored under its
     * content.
     */
    public static String computeContentHash(NOpsGitChange currentChange) {
        return computeContentHash(currentChange.filePath, currentChange.addedLineNumbers, currentChange.addedLines);
    }

    public static String computeContentHash(ReviewRecord record) {
        return computeContentHash(record.filePath, record.lineNumbers, record.codeLines);
    }
    /**
     * Joins the path, each line number and each code line with a newline after each piece, then
     * returns the hex form of the string's 32-bit hashCode. For example, "a", [1], ["x"] hashes
     * the text "a\n1\nx\n". Negative hashes come out as eight hex digits in two's complement.
     */
    public static String computeContentHash(String filePath,List<Integer> lineNumbers, List<String> codeLines) {
        StringBuilder sb = new StringBuilder();
        sb.append(filePath).append('\n');
        for (int line : lineNumbers) {
            sb.append(line).append('\n');
        }
        for (String code : codeLines) {
            sb.append(code).append('\n');
        }
        return Integer.toHexString(sb.toString().hashCode());
    }
}
