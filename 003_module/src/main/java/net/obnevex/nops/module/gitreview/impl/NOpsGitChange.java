/*
 * Carries the lines one commit added to one file, with public fields filled by the change
 * extractor and a one-line summary.
 */
package net.obnevex.nops.module.gitreview.impl;

import java.time.Instant;
import java.util.List;

public class NOpsGitChange {
    public String changeHash;
    public String commitHash;
    public String authorName;
    public String authorEmail;
    public Instant commitDate;
    public String filePath;
    public List<String> addedLines;
    public List<String> deletedLines;
    public List<Integer> addedLineNumbers;
    public List<Integer> removedLineNumbers;

    @Override
    public String toString() {
        return String.format("Commit %s | File %s | Added %d lines",
                commitHash.substring(0, 8), filePath, addedLines.size());
    }
}
