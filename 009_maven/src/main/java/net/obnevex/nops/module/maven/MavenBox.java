/*
 * Drives Maven builds and inspects trees of pom.xml files. Fluent setters record a project folder,
 * Java major version, profiles and the quiet, force-update and skip-tests flags. run() reads these
 * to build a java command line for the classworlds launcher and runs it inside the project folder,
 * which requiredMavenFolder() checks first. The constructor registers MVN_JAVA_HOME as a lazily
 * computed variable that reads javaVersion when the variable is resolved, so setJavaVersion or
 * detectJavaVersion must run before run() to pick the JDK. Other methods walk folders to find
 * Maven projects, cross-reference declared and used versions, and copy artifacts between
 * $HOME/.m2/repository and remote or download locations through SshBox and ShBox.
 */
package net.obnevex.nops.module.maven;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.obnevex.nops.NOps;
import net.obnevex.nops.api.NOpsBox;
import net.obnevex.nops.box.prj.DefaultNProjectFilter;
import net.obnevex.nops.box.prj.NIdAndPath;
import net.obnevex.nops.box.prj.ProjectVersionUsage;
import net.obnevex.nops.box.sys.ShBox;
import net.obnevex.nops.box.sys.SshBox;
import net.obnevex.nops.model.MavenUsage;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.ProjectKind;
import net.obnevex.nops.model.ProjectType;
import net.obnevex.nops.module.maven.util.maven.PomXmlDocument;
import net.obnevex.nops.module.maven.util.maven.PomXmlDocumentId;
import net.obnevex.nops.module.maven.util.maven.PomXmlRewriterAction;
import net.obnevex.nuts.artifact.NDependency;
import net.obnevex.nuts.artifact.NDescriptor;
import net.obnevex.nuts.artifact.NDescriptorParser;
import net.obnevex.nuts.artifact.NDescriptorStyle;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.command.NExecCmd;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.io.NErr;
import net.obnevex.nuts.io.NExecOutput;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NPathRenameOptions;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NDescriptorFormat;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NExceptions;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NNameFormat;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NStream;
import net.obnevex.nuts.util.NStringBuilder;
import net.obnevex.nuts.util.NStringUtils;

public class MavenBox implements NOpsBox {

    /**
     * Group id written into every aggregator pom produced by createFolderPomFile.
     */
    private String defaultPomGroupId = "net.obnevex.xprojects.builders";
    /**
     * Version written into every aggregator pom produced by createFolderPomFile.
     */
    private String defaultPomVersion = "1.0.0.0";
    /**
     * Passed to Maven as -DskipTests, so tests are skipped unless this is set to false.
     */
    private boolean skipTests = true;
    /**
     * Folder holding the pom.xml that run, resolveTargetJar, resolveTargetWar and
     * detectJavaVersion work on; it is kept as a string and turned into a path through NOps on
     * each use.
     */
    private String projectFolder;
    /**
     * Stays null until profiles are added or set; while null, run() adds no -P option.
     */
    private Set<String> profiles;
    /**
     * Java major version, such as 8 or 17; the constructor's MVN_JAVA_HOME rule compares it
     * against 17.
     */
    private int javaVersion = 8;
    private boolean quiet = false;
    private boolean forceUpdate = false;

    public MavenBox() {
        // The lambda runs each time MVN_JAVA_HOME is resolved rather than once here, so it sees
        // the javaVersion current at that moment; for example 11 still maps to JAVA8_HOME because
        // only 17 and above select JAVA17_HOME.
        NOps.of().set("MVN_JAVA_HOME", (s) -> {
            if (javaVersion >= 17) {
                return NOps.of().get("JAVA17_HOME").get();
            } else {
                return NOps.of().get("JAVA8_HOME").get();
            }
        });
    }

    public boolean isSkipTests() {
        return skipTests;
    }

    public MavenBox setSkipTests(boolean skipTests) {
        this.skipTests = skipTests;
        return this;
    }

    /**
     * A null id is never accepted and an empty filter accepts every non-null id. A filter entry
     * with a blank artifact id matches on group id alone, so an entry for group org.x accepts any
     * artifact of org.x. Other entries must match group and artifact through equalsShortId,
     * whatever the version.
     */
    public boolean accept(NId id, NId[] acceptable) {
        if (id == null) {
            return false;
        }
        if (acceptable.length == 0) {
            return true;
        }
        for (NId accepted : acceptable) {
            if (NBlankable.isBlank(accepted.getArtifactId())) {
                if (Objects.equals(id.getGroupId(), accepted.getGroupId())) {
                    return true;
                }
            } else {
                if (id.equalsShortId(accepted)) {
                    return true;
                }
            }
        }
        return false;
    }

    public String getProjectFolder() {
        return projectFolder;
    }

    public MavenBox setProjectFolder(NPath projectFolder) {
        // A null path is stored as an empty string, not as null.
        this.projectFolder = projectFolder == null ? "" : projectFolder.toString();
        return this;
    }

    public MavenBox setProjectFolder(String projectFolder) {
        this.projectFolder = projectFolder;
        return this;
    }

    /**
     * Accepts either a project folder or a path that already names pom.xml. A pom that fails to
     * load, or one without an id, yields an empty optional named after the pom path; load failures
     * are also printed to the error stream.
     */
    public NOptional<NId> getProjectMavenId(NPath path) {
        if (!path.getName().equals("pom.xml")) {
            path = path.resolve("pom.xml");
        }
        if (path.isRegularFile()) {
            PomXmlDocument pomXml = new PomXmlDocument();
            try {
                pomXml.load(path);
                PomXmlDocumentId pid = pomXml.getId();
                if (pid != null) {
                    return NOptional.of(pid.toId());
                }
            } catch (Exception e) {
                NErr.println(NMsg.ofC("Unable to load pom.xml file %s", path));
            }
        }
        return NOptional.ofNamedEmpty(path.toString());
    }

    /**
     * For a folder, converts every *.pom under it that has no sibling .nuts file yet, one file at
     * a time through the recursive call, and then runs the settings update stats command on the
     * folder. For a single file, the Maven descriptor is parsed and printed in nuts format to the
     * same base name with a .nuts extension.
     */
    public void convertPomXmlToPomNuts(NPath from) {
        if (from.isDirectory()) {
            for (NPath nPath : from.walk().filter(x -> "pom".equals(x.nameParts().getExtension())
                    && !x.resolveSibling(NPathRenameOptions.ofExtension("nuts")).exists()).toList()) {
                // The walk result is collected before any conversion, so the sibling check is
                // repeated just before each conversion.
                if (!nPath.resolveSibling(NPathRenameOptions.ofExtension("nuts")).exists()) {
                    convertPomXmlToPomNuts(nPath);
                }
            }
            NExecCmd.of(new String[]{"settings", "update", "stats", from.toString()}).run();
        } else {
            // A single file must carry the pom extension or the assertion fails before anything is
            // written.
            NAssert.requireTrue("pom".equals(from.nameParts().getExtension()), () -> NMsg.ofC("required *.pom file, got %s", from));
            NLog.of(getClass())
                    .log(NMsg.ofC("create %s", from.resolveSibling(NPathRenameOptions.ofExtension("nuts"))));
            NDescriptorFormat.ofNuts(NDescriptorParser.ofMaven().parse(from).get())
                    .println(from.resolveSibling(NPathRenameOptions.ofExtension("nuts")));
        }
    }

    /**
     * Builds the usage table through findProjectVersions and then prunes each entry's usedBy map
     * in place during peek. A usage is dropped when its version equals the project's own version,
     * or when it is exactly the open range starting there. Projects left with no usages are
     * filtered out, so the result lists only projects that some other project references at a
     * different version.
     */
    public List<ProjectVersionUsage> findOutdatedMavenVersions(NPath[] selectedPaths, NPath[] allPaths) {
        return findProjectVersions(selectedPaths, allPaths)
                .stream().peek(x -> {
                    Iterator<Map.Entry<NVersion, Set<NIdAndPath>>> iterator = x.usedBy.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<NVersion, Set<NIdAndPath>> entry = iterator.next();
                        NVersion usedVersion = entry.getKey();
                        if (x.getId().getVersion().equals(usedVersion)) {
                            iterator.remove();
                        } else if (usedVersion.filter().acceptVersion(x.getId().getVersion())) {
                            // For a project at 1.2, a usage of [1.2,] is removed here. A range
                            // such as [1.0,] also accepts 1.2 but is not this exact string, so it
                            // stays listed.
                            if (usedVersion.toString().equals("[" + x.getId().getVersion() + ",]")) {
                                iterator.remove();
                            }
                        }
                    }
                }).filter(x -> !x.getUsedBy().isEmpty()).collect(Collectors.toList());
    }

    /**
     * Keys the selected projects by short id (group and artifact) and then scans every folder in
     * allPaths, recording for each dependency that matches a selected project the version it is
     * used at and the project folder that uses it.
     */
    public List<ProjectVersionUsage> findProjectVersions(NPath[] selectedPaths, NPath[] allPaths) {
        Map<NId, ProjectVersionUsage> usages = new HashMap<>();
        for (NPath path : selectedPaths) {
            NId nId = getProjectMavenId(path).orNull();
            if (nId != null) {
                NId longId = nId.getLongId();
                NId shortId = longId.getShortId();
                ProjectVersionUsage usage = usages.get(shortId);
                // When two selected paths share a short id, the first one seen is kept and later
                // ones are ignored.
                if (usage == null) {
                    usage = new ProjectVersionUsage(new NIdAndPath(longId, path));
                    usages.put(shortId, usage);
                }
            }
        }

        for (NPath allMavenProject : allPaths) {
            NPath pomXmlPath = allMavenProject.resolve("pom.xml");
            // Folders without a pom.xml file are skipped silently; a pom that fails to load is
            // reported and skipped.
            if (pomXmlPath.isRegularFile()) {
                PomXmlDocument pomXml = new PomXmlDocument();
                try {
                    pomXml.load(pomXmlPath);
                } catch (Exception e) {
                    NErr.println(NMsg.ofC("unable to load %s : %s", pomXmlPath, e));
                    continue;
                }
                PomXmlDocumentId id = pomXml.getId();
                NId longId = id.toId().getLongId();
                for (PomXmlDocumentId dependency : pomXml.getDependencies()) {
                    // The dependency is turned into an effective id through the loaded document
                    // before its short id is used for the lookup.
                    NId effDep = pomXml.toEffectiveId(dependency.toId());
                    ProjectVersionUsage existing = usages.get(effDep.getShortId());
                    if (existing != null) {
                        // Users are grouped by the version they declare, and the LinkedHashSet
                        // keeps insertion order while ignoring repeated users.
                        existing.usedBy.computeIfAbsent(effDep.getVersion(), v -> new LinkedHashSet<>()).add(
                                new NIdAndPath(longId, pomXmlPath.getParent()));
                    }
                }
            }
        }

        return new ArrayList<>(usages.values());
    }

    public int getJavaVersion() {
        return javaVersion;
    }

    /**
     * Reduces a full version to a major number: 1.8 takes the second part and gives 8, 17.0.2
     * gives 17, and null, a non-numeric first part, or a bare 1 all fall back to 8.
     */
    public MavenBox setJavaVersion(NVersion javaVersion) {
        if (javaVersion == null) {
            this.javaVersion = 8;
        } else {
            Integer major = javaVersion.getIntegerAt(0).orNull();
            if (major == null) {
                this.javaVersion = 8;
            } else if (major == 1) {
                Integer minor = javaVersion.getIntegerAt(1).orNull();
                if (minor == null) {
                    this.javaVersion = 8;
                } else {
                    this.javaVersion = minor;
                }
            } else {
                this.javaVersion = major;
            }
        }
        return this;
    }

    public MavenBox setJavaVersion(int javaVersion) {
        this.javaVersion = javaVersion;
        return this;
    }

    public Set<String> getProfiles() {
        return profiles;
    }

    /**
     * Adds to any profiles already present; a null array changes nothing. Blank names are dropped
     * and the rest trimmed, and the set keeps one copy of each name.
     */
    public MavenBox addProfiles(String... profiles) {
        if (profiles != null) {
            if (this.profiles == null) {
                this.profiles = new HashSet<>();
            }
            this.profiles.addAll(Arrays.stream(profiles).filter(NBlankable::isNonBlank).map(String::trim).collect(Collectors.toList()));
        }
        return this;
    }

    public MavenBox setProfiles(Set<String> profiles) {
        // Replaces the profiles with a filtered copy, so later changes to the argument set do not
        // reach this box; null gives an empty set.
        this.profiles = profiles == null ? new HashSet<>() : new HashSet<>(profiles.stream().filter(NBlankable::isNonBlank).map(String::trim).collect(Collectors.toList()));
        return this;
    }

    /**
     * Runs mvn clean once for every file whose name ends in pom.xml under rootFolder, nested
     * modules included. Each run overwrites projectFolder, so after the call it points at the
     * parent of the last pom visited.
     */
    public void cleanAll(String rootFolder) {
        NAssert.requireNonBlank(rootFolder, "rootFolder");
        NPath path = NOps.of().path(rootFolder);
        if (path.isDirectory()) {
            NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] recursive clean %s", "Maven", "cleanAll", path));
            List<NPath> allPomXml = NPath.of(rootFolder)
                    .walk()
                    .filter(x -> x.getName().endsWith("pom.xml"))
                    .toList();
            for (NPath nPath : allPomXml) {
                setProjectFolder(nPath.getParent().toString());
                run("clean");
            }
        } else {
            NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] Not a folder : %s", "Maven", "cleanAll", path));
        }
    }

    private void addIdeaOptions(List<String> commands) {
    }

    public void cleanInstall() {
        run("clean", "install");
    }

    public void clean() {
        run("clean");
    }

    /**
     * Builds a plain java command that starts Maven through the classworlds launcher instead of
     * calling an mvn script. Each argument may contain ${...} variables, all resolved together
     * just before execution. Calling it with no goals runs clean install.
     */
    public void run(String... all) {
        // Throws IllegalArgumentException when the configured folder has no pom.xml file, before
        // any command is built.
        NPath projectFolderOk = requiredMavenFolder();

        NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] %s", "Maven", String.join(" ", all), projectFolderOk));
        List<String> commands = new ArrayList<>();
        commands.add(
                "${MVN_JAVA_HOME}/bin/java"
        );
        commands.add("-Dmaven.home=${MVN_HOME}");
        // The multi-module project directory is the configured folder, the same folder the process
        // runs in.
        commands.add("-Dmaven.multiModuleProjectDirectory=" + projectFolderOk);
        commands.add("-Djansi.passthrough=true");
        commands.add("-Xmx8G");
        commands.add(
                "-Dclassworlds.conf=${MVN_HOME}/bin/m2.conf"
        );
        commands.add("-Dfile.encoding=UTF-8");
        commands.add("-classpath");
        // Takes the first plexus-classworlds-*.jar listed under ${MVN_HOME}/boot; when none
        // exists, get() fails with a message naming the pattern and the searched folder.
        NPath classworldsJar = NOptional.ofNamedFirst(NOps.of().path("${MVN_HOME}/boot/").list().stream().filter(x -> x.getName().matches("plexus-classworlds-.*[.]jar")).collect(Collectors.toList()), "plexus-classworlds-.*[.]jar under "+NOps.of().path("${MVN_HOME}/boot/")
        ).get();
        // The classpath entries are joined with a colon.
        commands.add(classworldsJar + ":${MVN_HOME}/boot/plexus-classworlds.license");
        commands.add(
                "-DskipTests=" + skipTests
        );
        // Hook for extra JVM options; it adds nothing to the list at present.
        addIdeaOptions(commands);
        commands.add(
                "org.codehaus.classworlds.Launcher"
        );
        // The -q and -U flags come after the launcher class name, so they reach Maven rather than
        // the JVM.
        if (isQuiet()) {
            commands.add("-q");
        }

        if (isForceUpdate()) {
            commands.add("-U");
        }

        if (all.length == 0) {
            commands.add("clean");
            commands.add("install");
        } else {
            commands.addAll(Arrays.asList(all));
        }
        // Each profile is resolved on its own and then joined with commas into a single -P
        // argument; because a set collects them, their order on the command line is not fixed.
        if (profiles != null) {
            Set<String> resolvedProfiles = profiles.stream().map(x -> NOps.of().resolve(x)).collect(Collectors.toSet());
            if (!resolvedProfiles.isEmpty()) {
                commands.add("-P");
                commands.add(String.join(",", resolvedProfiles));
            }
        }
        // This second resolution expands ${MVN_HOME} and ${MVN_JAVA_HOME}; the latter goes through
        // the constructor's rule and so depends on javaVersion at this point.
        commands = commands.stream().map(x -> NOps.of().resolve(x))
                .collect(Collectors.toList());

        // Runs as a system process with the project folder as its working directory and fail-fast
        // set.
        NExecCmd.of().system().addCommand(commands)
                .setDirectory(projectFolderOk)
                .failFast()
                .run();
    }

    public boolean isQuiet() {
        return quiet;
    }

    public MavenBox setQuiet(boolean quiet) {
        this.quiet = quiet;
        return this;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public MavenBox setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    public MavenBox pushGroupIds(String remoteFolder, String... groupIds) {
        NAssert.requireNonBlank(remoteFolder, "remoteFolder");
        for (String s : groupIds) {
            if (!NBlankable.isBlank(s)) {
                String ss = s.replace('.', '/');
                String t = ss;
                if (t.endsWith("/*")) {
                    t = ss.substring(0, ss.length() - 2);
                }
                NPath from = NOps.of().path("$HOME/.m2/repository/" + ss);
                if (from.isDirectory()) {
                    SshBox ssh = new SshBox();
                    ssh.upload(from.toString(), remoteFolder + "/" + t);
                } else {
                    NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] not found %s", "maven", "pushGroupIdsBestEffort", from));
                    throw new NIllegalArgumentException(NMsg.ofC("%s : not found %s", s, from));
                }
            }
        }
        return this;
    }

    /**
     * Like pushGroupIds, but a missing folder is only logged and the loop moves on to the next id.
     * An id with a group is mapped to group path, artifact and optional version, so group org.a,
     * artifact b, version 1.0 gives org/a/b/1.0. An id without a group is treated as a dotted
     * group path. The remote folder is resolved through NOps here before use.
     */
    public MavenBox pushGroupIdsBestEffort(String remoteFolder, String... groupIds) {
        NAssert.requireNonBlank(remoteFolder, "remoteFolder");
        for (String s : groupIds) {
            if (!NBlankable.isBlank(s)) {
                NId id = NId.of(s);
                String gg = null;
                if (NBlankable.isBlank(id.getGroupId())) {
                    gg = s.replace('.', '/');
                } else {
                    gg = id.getGroupId().replace('.', '/') + "/" + id.getArtifactId();
                    if (!NBlankable.isBlank(id.getVersion())) {
                        gg = gg + "/" + id.getVersion();
                    }
                }
                String t = gg;
                if (t.endsWith("/*")) {
                    t = gg.substring(0, gg.length() - 2);
                }
                NPath from = NOps.of().path("$HOME/.m2/repository/" + gg);
                if (from.isDirectory()) {
                    SshBox ssh = new SshBox();
                    NLog.ofScoped(getClass()).log(NMsg.ofC("upload %s to %s", s, NOps.of().resolve(remoteFolder) + "/" + t));
                    ssh.upload(from.toString(), NOps.of().resolve(remoteFolder) + "/" + t);
                } else {
                    NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] not found %s", "maven", "pushGroupIdsBestEffort", from));
                }
            }
        }
        return this;
    }

    /**
     * Lists the .jar files directly under target. With several jars, a single -shaded.jar is
     * preferred, then a single -onejar.jar, and otherwise an error is returned. So app.jar
     * together with app-shaded.jar yields app-shaded.jar. One jar is returned as is, and none
     * gives a named empty result.
     */
    public NOptional<NPath> resolveTargetJar() {
        NPath projectFolderOk = requiredMavenFolder();
        List<NPath> allJars = projectFolderOk.resolve("target").list().stream().filter(x -> x.getName().endsWith(".jar"))
                .collect(Collectors.toList());
        if (allJars.size() > 1) {
            List<NPath> allShaded = allJars.stream().filter(x -> x.getName().endsWith("-shaded.jar"))
                    .collect(Collectors.toList());
            if (allShaded.size() == 1) {
                return NOptional.of(allShaded.get(0));
            }
            allShaded = allJars.stream().filter(x -> x.getName().endsWith("-onejar.jar"))
                    .collect(Collectors.toList());
            if (allShaded.size() == 1) {
                return NOptional.of(allShaded.get(0));
            }
            return NOptional.ofError(NMsg.ofC("too many jars under %s", projectFolderOk));
        }
        if (allJars.size() == 1) {
            return NOptional.of(allJars.get(0));
        }
        return NOptional.ofNamedEmpty(NMsg.ofC("missing jar under %s", projectFolderOk));
    }

    public boolean isMavenFolder(NPath folderPath) {
        return folderPath != null &&
                folderPath.resolve("pom.xml").isRegularFile();
    }

    /**
     * Unlike requiredMavenFolder, this reports a missing pom.xml as false instead of throwing.
     */
    public boolean isMavenFolder() {
        NPath projectFolderOk = NOps.of().path(projectFolder);
        return projectFolderOk.resolve("pom.xml").isRegularFile();
    }

    public NPath requiredMavenFolder() {
        NPath projectFolderOk = NOps.of().path(projectFolder);
        if (!projectFolderOk.resolve("pom.xml").isRegularFile()) {
            throw new IllegalArgumentException("not a valid maven project folder : " + projectFolderOk);
        }
        return projectFolderOk;
    }

    /**
     * Same lookup as resolveTargetJar for .war files, without any preferred suffix: more than one
     * war under target is an error.
     */
    public NOptional<NPath> resolveTargetWar() {
        NPath projectFolderOk = requiredMavenFolder();
        List<NPath> allWars = projectFolderOk.resolve("target").list().stream().filter(x -> x.getName().endsWith(".war"))
                .collect(Collectors.toList());
        if (allWars.size() > 1) {
            return NOptional.ofError(NMsg.ofC("too many wars under %s", projectFolderOk));
        }
        if (allWars.size() == 1) {
            return NOptional.of(allWars.get(0));
        }
        return NOptional.ofNamedEmpty(NMsg.ofC("missing war under %s", projectFolderOk));
    }

    /**
     * Removes each group id's folder, with dots turned into slashes, under remoteFolder through
     * one SshBox session object; blank ids are skipped.
     */
    public MavenBox undeployGroupIds(String remoteFolder, String... groupIds) {
        NAssert.requireNonBlank(remoteFolder, "remoteFolder");
        SshBox ssh = new SshBox();
        for (String s : groupIds) {
            if (!NBlankable.isBlank(s)) {
                String ss = s.replace('.', '/');
                ssh.rm(remoteFolder + "/" + ss);
            }
        }
        return this;
    }

    /**
     * Builds the standard Maven layout path, so group a.b, artifact c, version 1.0 and classifier
     * linux give a/b/c/1.0/c-1.0-linux.jar. A null classifier adds nothing. Repositories are tried
     * in order and the first successful download returns. Otherwise the last failure is rethrown,
     * and a checked exception is wrapped in a RuntimeException. With no repositories at all, a
     * plain download error is thrown.
     */
    public void download(NId id, String to, String... repositories) {
        Exception someException = null;
        String c = id.getClassifier();
        if (c == null) {
            c = "";
        } else {
            c = "-" + c;
        }
        String path = id.getGroupId().replace(".", "/") + "/"
                + id.getArtifactId() + "/"
                + id.getVersion() + "/"
                + id.getArtifactId() + "-" + id.getVersion() + c + ".jar";
        ShBox sh = new ShBox();
        for (String repository : repositories) {
            try {
                NLog.ofScoped(getClass()).log(NMsg.ofC("[%s] [%s] downloading... %s", "maven", "download", repository + "/" + path));
                sh.download(repository + "/" + path, to);
                return;
            } catch (Exception e) {
                someException = e;
            }
        }
        if (someException != null) {
            if (someException instanceof RuntimeException) {
                throw (RuntimeException) someException;
            }
            throw new RuntimeException(NExceptions.getErrorMessage(someException), someException);
        }
        throw new RuntimeException("unable to download " + id);
    }

    public NOptional<String> folderProperty(String folder, String extraProp) {
        return folderPropertyLiteral(folder, extraProp).flatMap(NLiteral::asString);
    }

    /**
     * Parses folder/pom.xml as a Maven descriptor and looks up the named property; get() fails
     * when the pom cannot be parsed.
     */
    public NOptional<NLiteral> folderPropertyLiteral(String folder, String extraProp) {
        NPath pomxml = NOps.of().path(folder).resolve("pom.xml");
        NDescriptor d = NDescriptorParser.of().setDescriptorStyle(NDescriptorStyle.MAVEN).parse(pomxml).get();
        return d.getPropertyValue(extraProp);
    }

    /**
     * Reads the version from folder/pom.xml when it exists. Otherwise runs the nversion tool on
     * the resolved folder as a spawned bot process and returns its captured output, trimmed.
     */
    public String folderVersion(String folder) {
        NPath pomxml = NOps.of().path(folder).resolve("pom.xml");
        if (pomxml.exists()) {
            NDescriptor d = NDescriptorParser.of().setDescriptorStyle(NDescriptorStyle.MAVEN).parse(pomxml).get();
            return d.getId().getVersion().toString();
        } else {
            return NStringUtils.trim(NExecCmd.of()
                    .spawn()
                    .addCommand("net.obnevex.nuts.toolbox:nversion", NOps.of().resolve(folder))
                    .setOut(NExecOutput.ofGrabMem())
                    .setBot(true)
                    .failFast().getGrabbedOutString());
        }
    }

    /**
     * Writes each *.pom found under path as JSON beside it, named artifactId-version.nuts from the
     * parsed descriptor's id rather than from the pom's file name.
     */
    public void convertDescriptorsMavenToNuts(String path) {
        for (NPath nPath : NPath.of(path).walk().filter(x -> x.getName().endsWith(".pom")).toList()) {
            NDescriptor d = NDescriptorParser.of().parse(nPath).get();
            NPath newPath = nPath.resolveSibling(d.getId().getArtifactId() + "-" + d.getId().getVersion() + ".nuts");
            NOut.println(NMsg.ofC("convert %s to %s", nPath.getName(), newPath));
            NElementWriter.ofJson().write(
                    d, newPath
            );
        }
    }

    /**
     * True only when a folder is set and its pom.xml parses as a Maven descriptor.
     */
    public boolean isValidProject() {
        return !NBlankable.isBlank(projectFolder)
                && NDescriptorParser.of().setDescriptorStyle(NDescriptorStyle.MAVEN)
                .parse(NOps.of().path(projectFolder).resolve("pom.xml")).isPresent();
    }

    /**
     * Leaves javaVersion unchanged when the project is not valid. Otherwise each platform
     * condition whose artifact is java and has a version sets javaVersion through
     * setJavaVersion(NVersion), so a later entry overrides an earlier one. When no such entry
     * exists, a message is printed and 8 is used.
     */
    public MavenBox detectJavaVersion() {
        if (isValidProject()) {
            NDescriptor d = NDescriptorParser.of().setDescriptorStyle(NDescriptorStyle.MAVEN)
                    .parse(NOps.of().path(projectFolder).resolve("pom.xml")).get();
            List<String> platform = d.getCondition().getPlatform();
            boolean javaVersionFound = false;
            for (String s : platform) {
                NId id = NId.of(s);
                if (id.getArtifactId().equals("java")) {
                    NVersion v = id.getVersion();
                    if (!NBlankable.isBlank(v)) {
                        javaVersionFound = true;
                        setJavaVersion(v);
                    }
                }
            }
            if (!javaVersionFound) {
                NOut.println(NMsg.ofC("unable to detect java version for %s. fallback to java 8", projectFolder));
                setJavaVersion(8);
            }
        }
        return this;
    }

    /**
     * With includeSelf set, the root pom.xml comes first; the walk excludes that root file, so it
     * never appears twice and is left out when includeSelf is false.
     */
    public List<NPath> resolveAllSubMavenPomXmls(NPath path, boolean includeSelf) {
        List<NPath> all = new ArrayList<>();
        if (includeSelf) {
            if (path.resolve("pom.xml").isRegularFile()) {
                all.add(path.resolve("pom.xml"));
            }
        }
        try (NStream<NPath> w = path.walk()) {
            all.addAll(w.stream()
                    .filter(x -> x.isRegularFile() && x.getName().equals("pom.xml") && !x.equals(path.resolve("pom.xml")))
                    .collect(Collectors.toList()));
        }
        return all;
    }

    /**
     * Walks every pom.xml under each project and reports each dependency whose short name equals
     * that of mavenId, whatever its version. Each hit records the used id, the declaring project's
     * id and the dependency as written. Poms that fail to parse are skipped.
     */
    public List<MavenUsage> findMavenIdUsage(NId mavenId, MavenProject[] projects) {
        return Arrays.stream(projects).flatMap(
                x -> {
                    return x.getPath().walk()
                            .filter(y -> y.getName().equals("pom.xml"))
                            .flatMap(y -> {
                                NDescriptor d = NDescriptorParser.of().setDescriptorStyle(NDescriptorStyle.MAVEN).parse(y).orNull();
                                List<MavenUsage> results = new ArrayList<>();
                                if (d != null) {
                                    for (NDependency dependency : d.getDependencies()) {
                                        if (dependency.getShortName().equals(mavenId.getShortName())) {
                                            MavenUsage r = new MavenUsage();
                                            r.used = mavenId;
                                            r.usedIn = d.getId();
                                            r.usedAs = dependency.toId();
                                            results.add(r);
                                        }
                                    }
                                }
                                return results.stream();
                            }).nonNull().stream();
                }
        ).collect(Collectors.toList());
    }

    public PomXmlRewriterAction createPomXmlRewriterAction(List<NProject> allMavenProjects) {
        return new PomXmlRewriterAction(allMavenProjects);
    }

    /**
     * Collects Maven projects inside known projects that have an mvnDeploy setting and whose ids
     * pass accept() against the given id lists. Null or blank id strings leave the filter empty,
     * which accepts every id.
     */
    public List<NProject> findDeployableMavenProjects(String[] mavenIds, Boolean deployable) {
        Set<NId> ids = new LinkedHashSet<>();
        if (mavenIds != null) {
            for (String mavenId : mavenIds) {
                if (!NBlankable.isBlank(mavenId)) {
                    ids.addAll(NId.ofList(mavenId));
                }
            }
        }
        NId[] idsArray = ids.toArray(new NId[0]);
        return NOps.of().projects().find(new DefaultNProjectFilter()).stream().flatMap(x -> {
            if (deployable != null) {
                // A project is dropped when the blank-ness of its mvnDeploy equals the flag, so
                // true drops projects with a blank mvnDeploy; a null flag applies no check here.
                if (deployable == NBlankable.isBlank(x.mvnDeploy)) {
                    return Stream.empty();
                }
            }
            if (!NBlankable.isBlank(x.mvnDeploy)) {
                // Each matching Maven project inherits the owning project's mvnDeploy and is
                // linked back to it through parentProject.
                return findMavenProjects(x.getRealFolder()).stream().map(y -> {
                    if (accept(y.coordinates.get(), idsArray)) {
                        y.setMvnDeploy(x.getMvnDeploy());
                        y.parentProject = x;
                        return y;
                    }
                    return null;
                }).filter(Objects::nonNull);
            }
            return Stream.empty();
        }).collect(Collectors.toList());
    }

    /**
     * Depth-first scan using an explicit stack. Roots and children are pushed in reverse, so they
     * are popped and visited in their given or listed order. A parsed pom.xml with an id adds a
     * project whose coordinates supply that id. The scan stops descending below a project whose
     * packaging, once trimmed, is anything other than pom, so only aggregator projects have their
     * subfolders scanned.
     */
    public List<NProject> findMavenProjects(NPath... paths) {
        List<NProject> projects = new ArrayList<>();
        Stack<NPath> stack = new Stack<>();
        // reverse order
        for (int i = paths.length - 1; i >= 0; i--) {
            stack.add(paths[i]);
        }
        while (!stack.isEmpty()) {
            NPath dir = stack.pop();
            if (dir.isDirectory()) {
                NPath current = dir.resolve("pom.xml");
                boolean goDeeper = true;
                Set<String> skippedDirs = new HashSet<>();
                if (current.isRegularFile()) {
                    NDescriptor d = NDescriptorParser.of().setDescriptorStyle(NDescriptorStyle.MAVEN).parse(current).orNull();
                    if (d != null) {
                        NId id = d.getId();
                        if (id != null) {
                            String packaging = d.getPackaging();
                            if (!"pom".equals(NStringUtils.trim(packaging))) {
                                goDeeper = false;
                            }
                            NProject p = new NProject(ProjectType.UNDEFINED, ProjectKind.MAVEN, false, id.getShortName(), dir.toString(), null, null);
                            p.coordinates = () -> id;
                            projects.add(p);
                        }
                    }
                } else {
                    // A folder without a pom.xml is not descended into when it is ignored, meaning
                    // a .git folder or a child of an Angular project.
                    if (isIgnoredFolder(dir)) {
                        goDeeper = false;
                    }
                }
                if (goDeeper) {
                    List<NPath> list = dir.list();
                    for (int i = list.size() - 1; i >= 0; i--) {
                        // Children are filtered again with isIgnoredFolder, so ignored folders are
                        // never pushed even below a folder that holds a pom.xml.
                        if (list.get(i).isDirectory() && !skippedDirs.contains(list.get(i).getName())) {
                            if (!isIgnoredFolder(list.get(i))) {
                                stack.add(list.get(i));
                            }
                        }
                    }
                }
            }
        }
        return projects;
    }

    private boolean isIgnoredFolder(NPath dir) {
        // A folder is ignored when it is a .git folder holding an index file, or when its parent
        // has both package.json and angular.json.
        return isGitFolder(dir) || isAngular(dir.getParent());
    }

    private boolean isAngular(NPath dir) {
        return dir.resolve("package.json").isRegularFile() && dir.resolve("angular.json").isRegularFile();
    }

    private boolean isGitFolder(NPath dir) {
        return dir.getName().equals(".git") && dir.resolve("index").isRegularFile();
    }

    /**
     * Same scan as findMavenProjects, reduced to a set so repeated ids appear once.
     */
    public Set<NId> findMavenIds(NPath... paths) {
        return findMavenProjects(paths).stream()
                .map(x -> x.coordinates.get())
                .collect(Collectors.toSet())
                ;
    }

    /**
     * Loads the pom, reorders its dependencies through formatDependencies and writes it back to
     * the same path; it returns true whenever the store completes.
     */
    public boolean reformatPomXml(NPath path) {
        new PomXmlDocument().load(path).formatDependencies().store(path);
        return true;
    }

    /**
     * Regenerates an aggregator pom listing every direct child folder that holds a pom.xml, in
     * listing order. When no child qualifies, any existing pom.xml is deleted and false is
     * returned. For a module whose user name is demo and whose children are api and web, the file
     * gets artifactId demo-builder and modules api and web.
     */
    public boolean createFolderPomFile(MavenProject module) {
        NPath file = module.getPath().resolve("pom.xml");
        List<NPath> pomChildren = new ArrayList<>();
        for (NPath child : module.getPath().list().stream().filter(x -> x.resolve("pom.xml").isRegularFile()).collect(Collectors.toList())) {
            pomChildren.add(child);
        }
        if (pomChildren.isEmpty()) {
            if (file.exists()) {
                file.delete();
            }
            return false;
        }
        NStringBuilder out = new NStringBuilder();
        out.println("<project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        out.println("         xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">");
        out.println("    <modelVersion>4.0.0</modelVersion>");
        out.println("    <groupId>" + defaultPomGroupId + "</groupId>");
        out.println("    <artifactId>" + module.getProjectUserName() + "-builder</artifactId>");
        out.println("    <name>" + NNameFormat.TITLE_NAME.format(module.getProjectUserName()) + " Project Builder</name>");
        out.println("    <version>" + defaultPomVersion + "</version>");
        out.println("    <packaging>pom</packaging>");
        out.println("    <modules>");
        for (NPath p : pomChildren) {
            out.println("        <module>" + p.getName() + "</module>");
        }
        out.println("    </modules>");
        out.println("</project>");
        // If the existing file already matches the generated text after trimming, nothing is
        // written and true is still returned; otherwise parent folders are created and the file is
        // overwritten.
        if (file.isRegularFile()) {
            String s = file.readString();
            if (s != null && s.trim().equals(out.trim().toString())) {
                NOut.println(NMsg.ofC("skipped folder pom.xml at %s :%s", file, pomChildren.stream().map(NPath::getName).collect(Collectors.joining(","))));
                return true;
            }
        }
        NOut.println(NMsg.ofC("create folder pom.xml at %s :%s", file, pomChildren.stream().map(NPath::getName).collect(Collectors.joining(","))));
        file.mkParentDirs().writeString(out.toString());
        return true;
    }

}
