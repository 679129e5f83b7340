/*
 * Loads the configuration once, on first need, from the application's configuration folder and
 * hands it out. Env entries go into NOps, declared projects into NProjects and listed opsets to
 * the opset loader. Each file's parsed content is kept so that modules can read their own sections
 * again through reloadModuleConfig.
 */
package net.obnevex.nops.conf;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.nops.NOps;
import net.obnevex.nops.box.prj.NProjects;
import net.obnevex.nops.model.NProject;
import net.obnevex.nops.model.NopsConfigFile;
import net.obnevex.nops.model.ProjectParser;
import net.obnevex.nops.spi.NOpsProjectExtension;
import net.obnevex.nops.spi.NopsModule;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.core.NMutableClassLoader;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NLiteral;

/**
 * configuration of nops: each *.tson file of the application's configuration folder
 * holds projects{...}, env{...}, opsets{...} and the sections that modules read.
 */
public class NopsConf {
    private final NOps nops;
    private final NMutableClassLoader nopsClassloader = NMutableClassLoader.of(NOps.class.getClassLoader());
    private final NProjects projects = new NProjects();
    private final List<NopsModule> modules = new ArrayList<>();
    private final List<NOpsProjectExtension> projectExtensions = new ArrayList<>();
    /**
     * null until ensureLoaded runs; after that it maps each file to its content, in file-name
     * order, and reloadModuleConfig replays that order.
     */
    private Map<NPath, NElement> files;

    public NopsConf(NOps nops) {
        this.nops = nops;
    }

    public NMutableClassLoader getNopsClassloader() {
        return nopsClassloader;
    }

    public NProjects projects() {
        ensureLoaded();
        return projects;
    }

    public List<NopsModule> modules() {
        return modules;
    }

    public List<NOpsProjectExtension> getProjectExtensions() {
        return projectExtensions;
    }

    public boolean isEnableDemo() {
        ensureLoaded();
        // loads first so that a NOPS_ENABLE_DEMO set in a config env section is seen; a variable
        // that is unset or not read as a boolean gives false.
        return nops.get("NOPS_ENABLE_DEMO").flatMap(x -> NLiteral.of(x).asBoolean()).orElse(false);
    }

    public void reloadModuleConfig() {
        // iterates over a copy, so a module added or removed during a reload does not break the
        // loop.
        for (NopsModule m : new ArrayList<>(modules)) {
            reloadModuleConfig(m);
        }
    }

    public void reloadModuleConfig(NopsModule m) {
        ensureLoaded();
        // the module is reset first, then given every file in name order.
        m.onResetConfig();
        for (Map.Entry<NPath, NElement> e : files.entrySet()) {
            m.onLoadConfig(e.getKey(), e.getValue());
        }
    }

    private synchronized void ensureLoaded() {
        // files is assigned before the folder check, so a missing folder still counts as loaded
        // and is not looked for again.
        if (files != null) {
            return;
        }
        files = new LinkedHashMap<>();
        NPath folder = NApp.of().confFolder();
        if (!folder.isDirectory()) {
            return;
        }
        List<NProject> declared = new ArrayList<>();
        List<String> opsets = new ArrayList<>();
        folder.list().stream()
                .filter(x -> x.isRegularFile() && x.getName().endsWith(".tson"))
                .sorted(Comparator.comparing(NPath::getName))
                .forEach(f -> {
                    NElement content = NElementReader.ofTson().read(f);
                    files.put(f, content);
                    NopsConfigFile c = new ProjectParser().parseProjects(content);
                    nops.setAll(c.env);
                    declared.addAll(c.projects);
                    opsets.addAll(c.opsets);
                });
        projects.setDeclared(declared);
        // opsets are loaded only after all files are read; isEnableDemo does not load again here
        // because files is already set.
        for (String id : opsets) {
            nops.opsets().deferredLoadServicesById(id, isEnableDemo());
        }
    }
}
