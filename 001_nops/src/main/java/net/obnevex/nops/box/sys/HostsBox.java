/*
 * Reads the hosts file into an ordered list of line objects, lets callers query and edit host
 * entries in memory, and writes the result back. loadTable builds a PosixTable for /etc/hosts and
 * loads it. load sorts each line into a blank line, a comment or an entry and keeps the file
 * order. The edit methods change only the in-memory list, so nothing reaches the file until store
 * renders the list with format and copies it over the file with a sudo cp. format rewrites
 * comments and entries in a normalized layout rather than echoing their original text.
 */
package net.obnevex.nops.box.sys;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NStringUtils;

public class HostsBox implements NOpsBox {

    public HostsTable loadTable() {
        PosixTable table = new PosixTable(NPath.of("/etc/hosts"));
        table.load();
        return table;
    }

    /**
     * Base for the three line kinds. It keeps the raw text, and its format ignores the width and
     * returns that text unchanged; PosixTable.format calls format only on entries, which override
     * it.
     */
    public static class PosixLine {
        private String line;

        public PosixLine(String line) {
            this.line = line;
        }

        public String format(int size) {
            return line;
        }

        @Override
        public String toString() {
            return "PosixLine{" +
                    "line='" + line + '\'' +
                    '}';
        }
    }

    /**
     * Boolean results report whether something matched or changed in memory; store is the only
     * method that writes the file.
     */
    public interface HostsTable {
        String format();

        boolean addHost(String host, String name);

        boolean removeHost(String hostOrName);

        boolean containsHost(String hostOrName);

        List<PosixEntry> findHosts(String hostOrName);

        void store();

    }

    public static class PosixTable implements HostsTable {
        NPath path;
        /**
         * Holds every line in file order, comments and blank lines included, so they keep their
         * positions when the table is written back.
         */
        List<PosixLine> lines = new ArrayList<>();

        public PosixTable(NPath path) {
            this.path = path;
        }

        @Override
        public void store() {
            // The content is staged in a temp file and only the copy runs under sudo. The finally
            // block removes the temp file even when cp fails.
            NPath temp = NPath.ofTempFile();
            try {
                temp.writeString(format());
                NExec.of()
                        .sudo()
                        .command("cp"
                                , temp.toString()
                                , path.toString()
                        ).failFast(true).run();
            } finally {
                temp.delete();
            }
        }

        public void load() {
            // Clearing first makes load repeatable: reloading replaces the table instead of
            // appending duplicate lines.
            lines.clear();
            for (String line : path.lines().collect(Collectors.toList())) {
                // Blank lines are tested first, so a whitespace-only line never becomes an entry.
                // A line starting with '#' is a comment, and any other line is an entry.
                if (NBlankable.isBlank(line)) {
                    lines.add(new PosixEmpty(line));
                } else if (line.startsWith("#")) {
                    lines.add(new PosixComment(line));
                } else {
                    lines.add(new PosixEntry(line));
                }
            }
        }

        @Override
        public String format() {
            int hostWidth = 0;
            for (PosixLine line : lines) {
                if (line instanceof PosixEntry) {
                    hostWidth = Math.max(hostWidth, ((PosixEntry) line).host.length());
                }
            }
            StringBuilder sb = new StringBuilder();
            for (PosixLine line : lines) {
                if (line instanceof PosixEntry) {
                    sb.append(((PosixEntry) line).format(hostWidth)).append("\n");
                } else if (line instanceof PosixComment) {
                    // Comments are written from the stripped text, so '##  local' is written back
                    // as '# local'.
                    sb.append("# ").append(((PosixComment) line).comment).append("\n");
                } else if (line instanceof PosixEmpty) {
                    sb.append("\n");
                }
            }
            return sb.toString();
        }

        @Override
        public boolean addHost(String host, String name) {
            // Only the first entry whose address equals host is considered. If that entry already
            // lists name, the call returns false and nothing changes; otherwise name is appended
            // to it.
            for (PosixLine line : lines) {
                if (line instanceof PosixEntry) {
                    PosixEntry e = (PosixEntry) line;
                    if (e.isAddress(host)) {
                        if (!e.isName(name)) {
                            e.names.add(name);
                            return true;
                        }
                        return false;
                    }
                }
            }
            lines.add(new PosixEntry(host + " " + name));
            return true;
        }

        @Override
        public boolean removeHost(String hostOrName) {
            boolean found = false;
            // An explicit iterator allows deleting while walking. An address match drops the whole
            // entry. A name match removes the name from that entry and drops the entry once it has
            // no names left. Every matching entry is handled, not only the first.
            Iterator<PosixLine> iterator = lines.iterator();
            while (iterator.hasNext()) {
                PosixLine line = iterator.next();
                if (line instanceof PosixEntry) {
                    PosixEntry e = (PosixEntry) line;
                    if (e.isAddress(hostOrName)) {
                        iterator.remove();
                        found = true;
                    } else if (e.isName(hostOrName)) {
                        e.names.remove(hostOrName);
                        if (e.names.isEmpty()) {
                            iterator.remove();
                        }
                        found = true;
                    }
                }

            }
            return found;
        }

        @Override
        public boolean containsHost(String hostOrName) {
            for (PosixLine line : lines) {
                if (line instanceof PosixEntry) {
                    PosixEntry e = (PosixEntry) line;
                    if (e.isAddressOrName(hostOrName)) {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public List<PosixEntry> findHosts(String hostOrName) {
            // Collects every entry that matches by address or by any name, in file order; the list
            // is empty when none match.
            List<PosixEntry> ret=new ArrayList<>();
            for (PosixLine line : lines) {
                if (line instanceof PosixEntry) {
                    PosixEntry e = (PosixEntry) line;
                    if (e.isAddressOrName(hostOrName)) {
                        ret.add(e);
                    }
                }
            }
            return ret;
        }
    }

    public static class PosixEmpty extends PosixLine {

        public PosixEmpty(String line) {
            super(line);
        }


    }

    public static class PosixComment extends PosixLine {
        public String comment;

        /**
         * Strips every leading '#' and then trims, so '## my lan' gives 'my lan' and a line made
         * only of '#' gives an empty comment.
         */
        public PosixComment(String line) {
            super(line);
            int i = 0;
            for (; i < line.length(); i++) {
                if (line.charAt(i) != '#') {
                    break;
                }
            }
            comment = line.substring(i).trim();
        }


    }

    public static class PosixEntry extends PosixLine {
        public String host;
        public List<String> names;

        public PosixEntry(String line) {
            super(line);
            // The first token becomes host and the remaining tokens, in order, become names. The
            // same list object is kept as names, so addHost and removeHost edit it in place. A
            // line with no tokens leaves host null.
            List<String> all = NStringUtils.split(line, " \t", true, true);
            if (all.size() > 0) {
                host = all.remove(0);
            }
            names = all;
        }

        @Override
        public String format(int size) {
            // Pads host on the right to size characters, then adds one space and the names joined
            // by single spaces.
            return String.format("%-" + size + "s", host) + " " + String.join(" ", names);
        }


        /**
         * Comparison is exact and case-sensitive. Objects.equals lets a null host match only a
         * null argument.
         */
        public boolean isAddress(String any) {
            if (Objects.equals(host, any)) {
                return true;
            }
            return false;
        }

        public boolean isName(String any) {
            for (String name : names) {
                if (Objects.equals(name, any)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Combines the isAddress and isName checks; containsHost and findHosts use it.
         */
        public boolean isAddressOrName(String any) {
            if (Objects.equals(host, any)) {
                return true;
            }
            for (String name : names) {
                if (Objects.equals(name, any)) {
                    return true;
                }
            }
            return false;
        }


    }
}
