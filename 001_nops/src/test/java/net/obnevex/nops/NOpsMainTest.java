/*
 * Runs the program end to end through NOpsRun on a temporary configuration folder and checks what
 * it prints or throws. Each test gets a fresh NOpsRun and empties SampleOpset.calls, the static
 * list of calls made on the sample opset, so that tests do not see each other's calls. Config
 * tests write conf/nops.tson before the first run.
 */
package net.obnevex.nops;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.obnevex.nops.box.prj.DefaultNProjectFilter;
import net.obnevex.nops.lib.LibOpset;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.util.SessionContext;
import net.obnevex.nops.util.TypeHelper;
import net.obnevex.nuts.core.NSession;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NOpsMainTest {
    @TempDir
    Path tmp;
    NOpsRun program;
    NOps nops;

    @BeforeEach
    void init() throws Exception {
        // each test gets a new conf folder, so a nops.tson written by one test is absent from the
        // next.
        program = new NOpsRun(tmp.resolve("conf"));
        nops = program.nops;
        SampleOpset.calls.clear();
    }

    String run(String... args) {
        return program.run(args);
    }

    @Test
    void listsOpsetsAndPrintsHelp() {
        String list = run();
        assertTrue(list.contains("sample : opset of the tests"), list);
        assertTrue(list.contains("greet : greets"), list);
        String help = run("sample", "greet", "--help");
        assertTrue(help.contains("who as String"), help);
        // the help is expected to show --count=... --name=... and default values in JSON form.
        assertTrue(help.contains("--count=... --name=..."), help);
        assertTrue(help.contains("json is : \"NANOSECONDS\"") && help.contains("json is : []"), help);
    }

    @Test
    void runsActionsWithBoundParameters() {
        assertEquals("hello world [a, b] 3x", run("sample", "greet", "--tags=a,b", "--count=3", "--name=x").trim());
        // the opset name matches in another case, and --tags=['c'] and --options={...} are read as
        // TSON rather than split on commas.
        assertEquals("hello bob [c] 4y", run("Sample", "greet", "--who=bob", "--tags=['c']", "--options={count:4,name:'y'}").trim());
        // with no options, the expected text comes from the parameters' initial values and
        // defaults.
        assertEquals("hello world [t1, t2] 0null", run("sample", "greet").trim());
        // the three runs record one setup entry and three before entries.
        assertEquals(List.of("setup", "before", "before", "before"), SampleOpset.calls);
    }

    @Test
    void refusesDisabledActionsAndUnknownNames() {
        assertThrows(RuntimeException.class, () -> run("sample", "secret"));
        assertThrows(RuntimeException.class, () -> run("sample", "expert"));
        assertThrows(RuntimeException.class, () -> run("nope", "greet"));
        assertThrows(RuntimeException.class, () -> run("sample", "nope"));
        assertThrows(RuntimeException.class, () -> run("sample", "greet", "--oops=1"));
        // the refused command lines record no call at all.
        assertTrue(SampleOpset.calls.isEmpty());
    }

    @Test
    void enhancedOpsetsPassFailuresOn() {
        assertThrows(IllegalStateException.class, () -> run("sample", "fail"));
        assertThrows(IllegalStateException.class, () -> nops.enhanceType(SampleOpset.class).fail());
        // failures thrown by the action reach the caller unwrapped, whether through the command
        // line or through enhanceType and enhanceInstance.
        assertThrows(IllegalStateException.class, () -> nops.enhanceInstance(new SampleOpset()).failure());
    }

    @Test
    void runsActionWhoseConditionCallsTheExactOverload() {
        assertEquals("", run("sample", "ranked").trim());
    }

    /**
     * named with $$ like a generated subclass: level is inherited and should map back to
     * SampleOpset's method, while toString, declared here, stays as it is.
     */
    static class Sample$$Enhancer extends SampleOpset {
        public String toString() {
            return "proxy";
        }
    }

    @Test
    void unboxesProxyMethods() throws Exception {
        assertEquals(SampleOpset.class.getMethod("level"), TypeHelper.unboxMethod(Sample$$Enhancer.class.getMethod("level")));
        assertEquals(Sample$$Enhancer.class.getMethod("toString"), TypeHelper.unboxMethod(Sample$$Enhancer.class.getMethod("toString")));
    }

    @Test
    void keepsSessionsPerThread() throws Exception {
        NSession outer = NSession.of().copy();
        SessionContext.pushSession(outer);
        // the child thread pushes a session onto its own stack, so the outer thread still pops
        // exactly its own session.
        Thread child = new Thread(() -> SessionContext.pushSession(NSession.of().copy()));
        child.start();
        child.join();
        assertSame(outer, SessionContext.popSession());
    }

    @Test
    void readsProjectsAndEnvFromConfig() throws Exception {
        // GREETING uses WORK from the same env; both owner/alpha and a full git@ url give folders
        // named after the repository under $WORK.
        Files.writeString(tmp.resolve("conf/nops.tson"), "env{ WORK:\"" + tmp + "/work\", GREETING:\"in $WORK\" }\n"
                + "projects{ github(\"owner/alpha\", \"$WORK\", tag(\"T1\")) github(\"beta\", \"$WORK\") github(\"git@github.com:owner/delta\", \"$WORK\", tag(\"T2\")) }");
        nops.runWith(() -> {
            // @t1 matches the tag T1, so tags match regardless of case.
            List<NProject> found = nops.projects().find(new DefaultNProjectFilter().whereProjectList(new String[]{"@t1"}));
            assertEquals(1, found.size());
            assertEquals("git@github.com:owner/alpha.git", found.get(0).getUrl());
            assertEquals(tmp.resolve("work/alpha").toString(), found.get(0).getRealFolder().toString());
            assertEquals(3, nops.projects().find(new DefaultNProjectFilter()).size());
            assertEquals(tmp.resolve("work/delta").toString(), nops.projects().find(new DefaultNProjectFilter().whereProjectList(new String[]{"@t2"})).get(0).getRealFolder().toString());
            System.setProperty("nops.test.prop", "p");
            // resolve reads the config env, Java system properties in ${...} form and the process
            // environment.
            assertEquals("in " + tmp + "/work;p;" + System.getenv("PATH"), nops.resolve("${GREETING};${nops.test.prop};$PATH"));
            // an unknown project id and an unset variable both fail instead of giving empty
            // results.
            assertThrows(RuntimeException.class, () -> nops.projects().find(new DefaultNProjectFilter().whereProjectList(new String[]{"gamma"})));
            assertThrows(RuntimeException.class, () -> nops.resolve("$UNKNOWN_VAR_OF_TESTS"));
        });
    }

    @Test
    void refusesUnknownConfigSection() throws Exception {
        // servers is not a known section, so loading fails at the first run.
        Files.writeString(tmp.resolve("conf/nops.tson"), "servers{ a:1 }");
        assertThrows(RuntimeException.class, () -> run("sample", "greet"));
    }

    @Test
    void loadsOpsetLibraryById() throws Exception {
        // builds a local repository in group/artifact/version layout, holding a pom and a jar
        // whose service file names LibOpset. nuts.repository points at it, so opsets{} loads the
        // library by its id.
        Path dir = Files.createDirectories(tmp.resolve("repo/test/sample-lib/1.0"));
        Files.writeString(dir.resolve("sample-lib-1.0.pom"), "<project><modelVersion>4.0.0</modelVersion><groupId>test</groupId>"
                + "<artifactId>sample-lib</artifactId><version>1.0</version></project>");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(dir.resolve("sample-lib-1.0.jar")))) {
            jar.putNextEntry(new JarEntry("META-INF/services/net.obnevex.nops.api.NOpset"));
            jar.write(LibOpset.class.getName().getBytes());
        }
        System.setProperty("nuts.repository", tmp.resolve("repo").toString());
        Files.writeString(tmp.resolve("conf/nops.tson"), "opsets{ \"test:sample-lib#1.0\" }");
        assertEquals("ready\npong", run("lib", "ping").trim());
    }
}
