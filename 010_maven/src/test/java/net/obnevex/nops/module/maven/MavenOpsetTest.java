/*
 * Each test drives the maven opset end to end through NOpsRun, against a workspace under a fresh
 * temporary folder that init rebuilds before every test. A test passes a command line to run(),
 * then checks the printed text and the pom files on disk, by substring or by exact match. Helpers
 * build pom text (xml, pom, dep, app), read and write files under the temporary folder, and parse
 * or print DOM nodes for the XmlHelper tests. scmPullWritesTheFolderPom also runs the git binary
 * and writes to the file named by the GIT_CONFIG_GLOBAL environment variable, so both must be
 * available.
 */
package net.obnevex.nops.module.maven;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.obnevex.nops.NOpsRun;
import net.obnevex.nops.module.maven.util.maven.PomTsonDocument;
import net.obnevex.nops.module.maven.util.maven.XmlHelper;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NBooleanRef;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * the maven opset run from the command line runner, on a parent "demo" (modules demo-a and demo-b, which uses demo-a)
 * and a project "app" using both
 */
class MavenOpsetTest {
    /**
     * Gives demo-a and demo-b no groupId or version of their own, so both values are inherited
     * from demo 1.0.0 through this block.
     */
    static final String PARENT = "<parent><groupId>net.demo</groupId><artifactId>demo</artifactId><version>1.0.0</version></parent>";
    /**
     * Every relative path used by the helpers resolves under this folder, so tests never touch
     * real files.
     */
    @TempDir
    Path tmp;

    /**
     * Rewrites every pom and the config before each test, so changes made by one test never reach
     * the next.
     */
    @BeforeEach
    void init() {
        pom("ws/demo", "<groupId>net.demo</groupId><artifactId>demo</artifactId><version>1.0.0</version><packaging>pom</packaging>"
                + "<properties><maven.compiler.source>17</maven.compiler.source><maven.compiler.target>17</maven.compiler.target></properties>"
                + "<modules><module>demo-a</module><module>demo-b</module></modules>");
        pom("ws/demo/demo-a", PARENT + "<artifactId>demo-a</artifactId>");
        // demo-b refers to demo-a through ${project.groupId} and ${project.version}, which resolve
        // to the inherited net.demo and 1.0.0; updatesVersionsAndReferences expects these
        // placeholders to stay as written.
        pom("ws/demo/demo-b", PARENT + "<artifactId>demo-b</artifactId><dependencies>" + dep("${project.groupId}", "demo-a", "${project.version}") + "</dependencies>");
        // demo-a is referenced through ${demo.version}, which app sets to 1.0.0 and so is current,
        // while demo-b is pinned at 0.9.0, one version behind its 1.0.0; several tests depend on
        // that outdated reference.
        app(dep("net.demo", "demo-a", "${demo.version}") + dep("net.demo", "demo-b", "0.9.0"));
        // The config needs a maven home path; without MVN_HOME in the environment it falls back to
        // /usr/share/maven.
        String mvn = System.getenv().getOrDefault("MVN_HOME", "/usr/share/maven");
        // Both projects are github entries rooted at ws; only demo carries tag d, which a
        // --projects=@d argument selects. JAVA17_HOME is set to the JVM running the tests.
        write("conf/nops.tson", "projects{ github(\"owner/demo\", \"" + tmp.resolve("ws") + "\", tag(\"d\")) github(\"owner/app\", \"" + tmp.resolve("ws") + "\") }\n"
                + "env{ MVN_HOME:\"" + mvn + "\", JAVA17_HOME:\"" + System.getProperty("java.home") + "\" }");
    }

    @Test
    void listsCompilableProjects() {
        String out = run("maven", "list-compilable-projects");
        // The four names must appear consecutively in this order, one per line, with the modules
        // demo-a and demo-b listed as well.
        assertTrue(out.contains("app\ndemo\ndemo-a\ndemo-b\n"), out);
    }

    @Test
    void findsOutdatedVersionsAndUsages() {
        String out = run("maven", "find-outdated-project-versions", "--projects=demo");
        // Selecting only demo still reports on its module demo-b, found through app's hard 0.9.0
        // reference.
        assertTrue(out.contains("net.demo:demo-b#1.0.0 has un out of date usage 0.9.0 in net.app:app#2.0.0"), out);
        // demo-a gets no report because both of its usages resolve to 1.0.0: app's ${demo.version}
        // and demo-b's ${project.version}.
        assertFalse(out.contains("demo-a#1.0.0 has"), out);
        out = run("maven", "search-project-usage", "--projects=@d");
        assertTrue(out.contains("net.demo:demo-a#1.0.0 (" + tmp.resolve("ws/demo/demo-a") + ") is used in net.demo:demo-b#1.0.0"), out);
        // The double space before "is used as" is part of the expected output text.
        assertTrue(out.contains("demo-b#1.0.0 (" + tmp.resolve("ws/demo/demo-b") + ")  is used as 0.9.0 in net.app:app#2.0.0"), out);
    }

    @Test
    void outdatedSkipsOpenRangesAndReadsManagedVersions() {
        // Rewrites app so demo-b takes its version only from dependencyManagement (0.8) and demo-a
        // uses the open range [1.0.0,]; the managed 0.8 must be reported and the range must not.
        pom("ws/app", "<groupId>net.app</groupId><artifactId>app</artifactId><version>2.0.0</version><dependencyManagement><dependencies>"
                + dep("net.demo", "demo-b", "0.8") + "</dependencies></dependencyManagement><dependencies>" + dep("net.demo", "demo-a", "[1.0.0,]")
                + "<dependency><groupId>net.demo</groupId><artifactId>demo-b</artifactId></dependency></dependencies>");
        String out = run("maven", "find-outdated-project-versions", "--projects=demo");
        assertTrue(out.contains("demo-b#1.0.0 has un out of date usage 0.8 in net.app:app#2.0.0"), out);
        assertFalse(out.contains("demo-a#1.0.0 has"), out);
    }

    @Test
    void buildsPomsFromPomTson() {
        // The define block declares the variables g, java and libs. pom(at:"core") writes
        // core/pom.xml next to the tson file, and dependencies(libs, ...) expands once per entry
        // of libs, binding ${value} to that entry.
        write("tson/pom.tson", "define{ java:\"17\"\n g:\"net.gen\"\n libs:[\"gen-api\", \"gen-util\"] }\nproperties{ \"junit.version\":\"5.10.0\" }\n"
                + "pom(at:\"core\", id:\"${g}:gen-core#1.0\", parent:\"${g}:gen-parent#1.0\", name:\"Gen Core\"){\n"
                + " dependency(\"org.junit.jupiter:junit-jupiter#${junit.version}?scope=test\")\n dependencies(libs, \"${g}:${value}#1.0\")\n"
                + " buildPlugin(\"org.apache.maven.plugins:maven-jar-plugin#3.3.0\", configuration:{skipIfEmpty:\"true\"}, execution:[{id:\"x\", goals:{goal:\"jar\"}}])\n}");
        run("maven", "build-pom-tson-path", "--path=" + tmp.resolve("tson"));
        String pom = read("tson/core/pom.xml");
        // The expected snippets fix four spaces of indentation per level. junit keeps
        // ${junit.version} in its dependency while the properties block holds 5.10.0, java:"17"
        // becomes maven.compiler.target, and ?scope=test becomes a scope element.
        for (String s : new String[]{"<parent>\n        <groupId>net.gen</groupId>\n        <artifactId>gen-parent</artifactId>\n        <version>1.0</version>\n    </parent>\n    <groupId>net.gen</groupId>\n    <artifactId>gen-core</artifactId>",
                "<junit.version>5.10.0</junit.version>", "<maven.compiler.target>17</maven.compiler.target>", "<version>${junit.version}</version>\n            <scope>test</scope>",
                "<artifactId>gen-util</artifactId>\n            <version>1.0</version>", "<skipIfEmpty>true</skipIfEmpty>", "<id>x</id>\n                        <goals>\n                            <goal>jar</goal>"}) {
            assertTrue(pom.contains(s), pom);
        }
        // Round-trips the tson file through load and store; the check only requires that the
        // artifact name survives.
        new PomTsonDocument().load(NPath.of(tmp.resolve("tson/pom.tson").toString())).store(NPath.of(tmp.resolve("tson/copy.tson").toString()));
        assertTrue(read("tson/copy.tson").contains("gen-core"));
    }

    @Test
    void mergesUpdatesAndConvertsXml() throws Exception {
        XmlHelper h = new XmlHelper();
        Document d = dom("<p><a><x>old</x></a><v>1</v></p>");
        // Per the expected result, <v> is a direct child and gets its value replaced. The nested
        // <x> under <a> is left alone, and both new x entries are appended at the end, in order.
        h.mergeIntoXml(NElement.ofObjectBuilder("p").add(NElement.ofObject("x", NElement.ofString("n"))).add(NElement.ofObject("x", NElement.ofString("m")))
                .add(NElement.ofObject("v", NElement.ofString("2"))).build(), d.getDocumentElement(), d);
        assertEquals("<p><a><x>old</x></a><v>2</v><x>n</x><x>m</x></p>", str(d));
        // A tree read from XML with toNElement, merged into an empty element of the same name,
        // rebuilds the original markup; toXmlElement must produce the same markup.
        NElement tree = h.toNElement(dom("<dep><g>a</g></dep>").getDocumentElement());
        d = dom("<dep/>");
        h.mergeIntoXml(tree, d.getDocumentElement(), d);
        assertEquals("<dep><g>a</g></dep>", str(d));
        assertEquals("<dep><g>a</g></dep>", str(h.toXmlElement(tree, d)));
        d = dom("<e old=\"1\">t</e>");
        // updateXml is expected to drop the old attribute, add k from the param pair, and replace
        // the text with u.
        h.updateXml(NElement.ofObjectBuilder("e").addParam(NElement.ofPair("k", "v")).add(NElement.ofString("u")).build(), d.getDocumentElement(), d);
        assertEquals("<e k=\"v\">u</e>", str(d));
    }

    @Test
    void keepsCommentsBesideTheirElements() throws Exception {
        // Puts a comment before the first dependency; after formatting it must sit on its own line
        // at the dependency's indentation, directly above it.
        app("<!-- a -->" + dep("net.demo", "demo-a", "1.0.0"));
        run("maven", "format-project-pom-xml", "--projects=app");
        assertTrue(read("ws/app/pom.xml").contains("<dependencies>\n        <!-- a -->\n        <dependency>"), read("ws/app/pom.xml"));
        Document d = dom("<p><!-- a --><a/></p>");
        // The expected text shows <b/> appended after the existing children, with every child, the
        // comment included, reindented by four spaces.
        new XmlHelper().ensureElementChild(d.getDocumentElement(), "b", d, NBooleanRef.ofFalse(), 1);
        assertEquals("<p>\n    <!-- a -->\n    <a/>\n    <b/>\n</p>", str(d));
    }

    @Test
    void formatsPomXml() {
        String before = read("ws/app/pom.xml");
        // With --dry-only=true the command only prints "[dry] format app"; the next assertion
        // confirms the file is byte for byte unchanged.
        assertTrue(run("maven", "format-project-pom-xml", "--projects=app", "--dry-only=true").contains("[dry] format app"));
        assertEquals(before, read("ws/app/pom.xml"));
        run("maven", "format-project-pom-xml", "--projects=app");
        // Formatting splits the one-line pom into nested lines: the dependency at eight spaces and
        // its fields at twelve.
        assertTrue(read("ws/app/pom.xml").contains("<dependencies>\n        <dependency>\n            <groupId>net.demo</groupId>\n            <artifactId>demo-a</artifactId>"));
    }

    @Test
    void dryOnlyWritesNothing() {
        // Snapshot of all four poms, compared after the loop to prove that no dry action wrote
        // anything.
        String before = poms();
        // Each of the five actions is expected to print a planned change to app's demo-b reference
        // from 0.9.0, since that reference differs from demo-b's own version.
        for (String a : new String[]{"update-project-versions --version=3.0", "update-project-versions --version=snapshot",
                "mark-project-version-as-snapshot", "unmark-project-version-as-snapshot", "inc-project-versions --version-inc-position=0"}) {
            // The command text is split on single spaces, so no argument here may contain a space.
            String out = run(("maven " + a + " --projects=demo,app --dry-only=true").split(" "));
            assertTrue(out.contains("[dry] " + tmp.resolve("ws/app/pom.xml") + " : dependency net.demo:demo-b 0.9.0 -> "), out);
        }
        assertEquals(before, poms());
    }

    @Test
    void updatesVersionsAndReferences() {
        run("maven", "update-project-versions", "--projects=demo", "--version=1.1.0");
        // Only the version is rewritten and nothing is reformatted, so the parent's version stays
        // on the same line as <packaging>.
        assertTrue(read("ws/demo/pom.xml").contains("<version>1.1.0</version><packaging>"));
        // Exact comparison: demo-a's parent block moves from 1.0.0 to 1.1.0 and the rest of the
        // file keeps its bytes.
        assertEquals(xml(PARENT.replace("1.0.0", "1.1.0") + "<artifactId>demo-a</artifactId>"), read("ws/demo/demo-a/pom.xml"));
        assertTrue(read("ws/demo/demo-b/pom.xml").contains("<version>${project.version}</version>"));
        // app is not selected, yet it references demo: its own version becomes 2.0.0-SNAPSHOT, the
        // demo.version property becomes 1.1.0, and the pinned demo-b 0.9.0 becomes 1.1.0, while
        // the ${demo.version} reference itself is left as written.
        assertEquals(xml("<groupId>net.app</groupId><artifactId>app</artifactId><version>2.0.0-SNAPSHOT</version><properties><demo.version>1.1.0</demo.version></properties><dependencies>"
                + dep("net.demo", "demo-a", "${demo.version}") + dep("net.demo", "demo-b", "1.1.0") + "</dependencies>"), read("ws/app/pom.xml"));
    }

    @Test
    void ownVersionWinsAndRangesStay() {
        // A range on demo-a and an exact version on demo-b, with app itself among the selected
        // projects.
        app(dep("net.demo", "demo-a", "[1.0,2.0)") + dep("net.demo", "demo-b", "1.0.0"));
        run("maven", "update-project-versions", "--projects=demo,app", "--version=3.0.0");
        // Because app is selected, its own version takes the requested 3.0.0 rather than a
        // -SNAPSHOT mark.
        assertTrue(read("ws/app/pom.xml").contains("<version>3.0.0</version><properties>"));
        // The range [1.0,2.0) stays as written, and only the exact demo-b reference moves to
        // 3.0.0.
        assertTrue(read("ws/app/pom.xml").contains(dep("net.demo", "demo-a", "[1.0,2.0)") + dep("net.demo", "demo-b", "3.0.0")));
    }

    @Test
    void updatesAnInheritedVersion() {
        run("maven", "update-project-versions", "--projects=demo-a", "--version=2.0.0");
        // demo-a had no version element; the update adds <version>2.0.0</version> after artifactId
        // and leaves the parent's version at 1.0.0.
        assertEquals(xml(PARENT + "<artifactId>demo-a</artifactId><version>2.0.0</version>"), read("ws/demo/demo-a/pom.xml"));
    }

    @Test
    void marksUnmarksAndIncrementsVersions() {
        run("maven", "mark-project-version-as-snapshot", "--projects=demo");
        assertTrue(read("ws/app/pom.xml").contains("<demo.version>1.0.0-SNAPSHOT</demo.version>"));
        run("maven", "unmark-project-version-as-snapshot", "--projects=demo");
        assertTrue(read("ws/demo/demo-b/pom.xml").contains("<version>1.0.0</version></parent>"));
        // Position counts from 0 at the left, so position 1 turns 1.0.0 into 1.1.0, and app's
        // demo.version follows.
        run("maven", "inc-project-versions", "--projects=demo", "--version-inc-position=1");
        assertTrue(read("ws/demo/pom.xml").contains("<version>1.1.0</version><packaging>"));
        assertTrue(read("ws/app/pom.xml").contains("<demo.version>1.1.0</demo.version>"));
        // The word snapshot appends -SNAPSHOT to the current version: 2.0.0 becomes
        // 2.0.0-SNAPSHOT.
        run("maven", "update-project-versions", "--projects=app", "--version=snapshot");
        assertTrue(read("ws/app/pom.xml").contains("<version>2.0.0-SNAPSHOT</version>"));
    }

    @Test
    void compilesAndCleans() {
        write("ws/demo/demo-a/src/main/java/a/A.java", "package a; public class A { public static int one() { return 1; } }");
        // B calls A, so demo-b compiles only if demo-a's classes are available to it.
        write("ws/demo/demo-b/src/main/java/b/B.java", "package b; public class B { int two() { return a.A.one() + 1; } }");
        // The count is 1 for the single selected project demo, while the class checked next lies
        // in its module demo-b.
        assertTrue(run("maven", "compile", "--projects=demo").contains("compiled : 1"));
        assertTrue(Files.isRegularFile(tmp.resolve("ws/demo/demo-b/target/classes/b/B.class")));
        assertTrue(run("maven", "clean", "--projects=demo").contains("cleaned : 1"));
        assertFalse(Files.exists(tmp.resolve("ws/demo/demo-b/target")));
    }

    @Test
    void cleansByTag() {
        // An empty file is enough to create the target folder that clean must remove.
        write("ws/demo/target/x", "");
        assertTrue(run("maven", "clean", "--projects=@d").contains("cleaned : 1"));
        assertFalse(Files.exists(tmp.resolve("ws/demo/target")));
    }

    @Test
    void resolvesTheTargetWar() {
        // An empty file is enough here; only the resolved path is compared.
        write("ws/app/target/app-2.0.0.war", "");
        assertEquals(tmp.resolve("ws/app/target/app-2.0.0.war").toString(), new MavenBox().setProjectFolder(tmp.resolve("ws/app").toString()).resolveTargetWar().get().toString());
    }

    @Test
    void transformsPomsToNuts() {
        // Uses the repository layout artifact/version/artifact-version.pom; the .nuts file is
        // expected next to it, with each dependency written as group:artifact#version.
        write("repo/a/1.0/a-1.0.pom", xml("<groupId>g</groupId><artifactId>a</artifactId><version>1.0</version><dependencies>" + dep("g", "b", "2.0") + "</dependencies>"));
        run("maven", "transform-pom-to-nuts", "--path=" + tmp.resolve("repo"));
        assertTrue(read("repo/a/1.0/a-1.0.nuts").contains("\"g:b#2.0\""));
    }

    @Test
    void scmPullWritesTheFolderPom() throws Exception {
        // grp holds only a README and no pom, so the pom checked at the end can come only from
        // scm-pull.
        write("src/grp/README", "grp");
        pom("src/lib1", "<groupId>g</groupId><artifactId>lib1</artifactId><version>1</version>");
        pom("src/lib2", "<groupId>g</groupId><artifactId>lib2</artifactId><version>1</version>");
        for (String n : new String[]{"grp", "lib1", "lib2"}) {
            git(tmp.resolve("src/" + n), "init", "-q");
            git(tmp.resolve("src/" + n), "add", "-A");
            // The identity is passed with -c so the commit does not need a configured user.
            git(tmp.resolve("src/" + n), "-c", "user.name=t", "-c", "user.email=t@t", "commit", "-qm", "init");
            git(tmp, "clone", "-q", "--bare", "src/" + n, "bare/" + n + ".git");
        }
        Files.writeString(Path.of(System.getenv("GIT_CONFIG_GLOBAL")), "[url \"" + tmp.resolve("bare") + "/\"]\n\tinsteadOf = git@github.com:owner/\n");
        // grp is cloned into ws, and lib1 and lib2 into ws/grp, which makes them the modules of
        // grp's pom.
        write("conf/nops.tson", "projects{ github(\"owner/grp\", \"" + tmp.resolve("ws") + "\") github(\"owner/lib1\", \"" + tmp.resolve("ws/grp") + "\") github(\"owner/lib2\", \"" + tmp.resolve("ws/grp") + "\") }");
        run("git", "scm-pull");
        assertTrue(read("ws/grp/pom.xml").contains("<artifactId>grp-builder</artifactId>"));
        assertTrue(read("ws/grp/pom.xml").contains("<modules>\n        <module>lib1</module>\n        <module>lib2</module>\n    </modules>"));
    }

    /**
     * Parses with default factory settings and keeps whitespace text nodes, so expected strings
     * must match the markup exactly.
     */
    static Document dom(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    /**
     * No indentation is requested and the XML declaration is omitted, so any line breaks in the
     * compared text come from the code under test.
     */
    static String str(Node n) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(n), new StreamResult(w));
        return w.toString();
    }

    /**
     * Uses a new runner on the temporary conf folder for each call and returns everything it
     * printed.
     */
    String run(String... args) {
        return new NOpsRun(tmp.resolve("conf")).run(args);
    }

    /**
     * Replaces app's pom; its version 2.0.0 and demo.version 1.0.0 stay fixed, and only the
     * dependencies vary.
     */
    void app(String deps) {
        pom("ws/app", "<groupId>net.app</groupId><artifactId>app</artifactId><version>2.0.0</version><properties><demo.version>1.0.0</demo.version></properties><dependencies>" + deps + "</dependencies>");
    }

    static String dep(String g, String a, String v) {
        return "<dependency><groupId>" + g + "</groupId><artifactId>" + a + "</artifactId><version>" + v + "</version></dependency>";
    }

    static String xml(String body) {
        // Adds the declaration, the POM namespace, modelVersion and a trailing newline;
        // exact-match assertions depend on rewrites keeping all of them.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<project xmlns=\"http://maven.apache.org/POM/4.0.0\"><modelVersion>4.0.0</modelVersion>" + body + "</project>\n";
    }

    void pom(String folder, String body) {
        write(folder + "/pom.xml", xml(body));
    }

    String poms() {
        // Concatenates the four workspace poms so that a single equality check covers all of them.
        return read("ws/demo/pom.xml") + read("ws/demo/demo-a/pom.xml") + read("ws/demo/demo-b/pom.xml") + read("ws/app/pom.xml");
    }

    void write(String file, String content) {
        try {
            // Creates missing parent folders, so tests can write files at any depth.
            Files.createDirectories(tmp.resolve(file).getParent());
            Files.writeString(tmp.resolve(file), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String read(String file) {
        try {
            return Files.readString(tmp.resolve(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void git(Path dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "git";
        System.arraycopy(args, 0, cmd, 1, args.length);
        // Builds the command as git followed by args and runs it in dir, sharing the test's
        // console; fails the test on any nonzero exit code.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir.toFile()).inheritIO().start().waitFor());
    }
}
