// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
// Non-system commands are commands of the host program, whose runtime cannot be had. The two the
// project uses get plain stand-ins: "settings update stats <dir>" (refreshes the runtime's index of
// a repository folder) has nothing to do here; "<group>:nversion <dir>" prints the version of the
// maven project in <dir> read from its pom.xml (empty when there is none). Anything else runs as a
// system command.
package net.obnevex.nuts.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import net.obnevex.nuts.io.NExecOutput;
import net.obnevex.nuts.io.NPath;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Older fluent exec API. */
public class NExecCmd {
    private final List<String> command = new ArrayList<>();
    private boolean system;
    private NPath directory;
    private NExecOutput out;
    private boolean failFast;
    private boolean ran;
    private String grabbed = "";

    public static NExecCmd of(String... command) {
        return new NExecCmd().addCommand(command);
    }

    public NExecCmd system() {
        system = true;
        return this;
    }

    /** Every command runs in its own process here. */
    public NExecCmd spawn() {
        return this;
    }

    public NExecCmd addCommand(String... args) {
        return addCommand(Arrays.asList(args));
    }

    public NExecCmd addCommand(List<String> args) {
        command.addAll(args);
        return this;
    }

    public NExecCmd setDirectory(NPath dir) {
        directory = dir;
        return this;
    }

    /** Stdout target: ofGrabMem() or ofPath(file); by default it goes to System.out. */
    public NExecCmd setOut(NExecOutput out) {
        this.out = out;
        return this;
    }

    /** Non-interactive mode: nothing here asks questions. */
    public NExecCmd setBot(boolean bot) {
        return this;
    }

    public NExecCmd failFast() {
        failFast = true;
        return this;
    }

    public NExecCmd run() {
        ran = true;
        String text;
        if (!system && command.size() == 4 && command.subList(0, 3).equals(List.of("settings", "update", "stats"))) {
            text = "";
        } else if (!system && command.size() == 2 && command.get(0).endsWith(":nversion")) {
            text = pomVersion(NPath.of(command.get(1)).resolve("pom.xml"));
        } else {
            NExec e = NExec.of(command.toArray(new String[0])).directory(directory).failFast(failFast);
            if (out != null) {
                e.grabOut();
            }
            text = e.run().grabbedOut();
            if (out == null) {
                return this; // already copied to System.out
            }
        }
        if (out == null) {
            System.out.print(text);
        } else if (out.path() != null) {
            out.path().writeString(text);
        } else {
            grabbed = text;
        }
        return this;
    }

    /** project/version, else project/parent/version; empty when missing or unreadable. */
    private static String pomVersion(NPath pom) {
        if (!pom.isRegularFile()) {
            return "";
        }
        try {
            Element project = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(pom.toFile().get()).getDocumentElement();
            String v = child(project, "version");
            if (v.isEmpty()) {
                for (Node n = project.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if ("parent".equals(n.getNodeName())) {
                        v = child((Element) n, "version");
                    }
                }
            }
            return v.isEmpty() ? "" : v + "\n";
        } catch (Exception ex) {
            return "";
        }
    }

    private static String child(Element e, String name) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (name.equals(n.getNodeName())) {
                return n.getTextContent().trim();
            }
        }
        return "";
    }

    /** Runs if not run yet; the stdout grabbed with setOut(NExecOutput.ofGrabMem()). */
    public String getGrabbedOutString() {
        if (!ran) {
            run();
        }
        return grabbed;
    }
}
