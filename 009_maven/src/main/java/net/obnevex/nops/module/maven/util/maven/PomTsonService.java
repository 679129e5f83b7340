/*
 * Turns a pom.tson file into one Maven pom.xml per pom entry. build resolves the file, loads it,
 * and generatePom writes each Tom into a folder, named by its "at" value, under the file's
 * directory. Each Tom fills a minimal project skeleton with parent, id, name, description, merged
 * properties plus defaults, dependencies that may be filtered by a repository search, and build
 * plugins. dump prints the same structure for inspection.
 */
package net.obnevex.nops.module.maven.util.maven;

import java.util.Map;

import net.obnevex.nops.util.vals.StringVal;
import net.obnevex.nops.util.vals.Val;
import net.obnevex.nuts.artifact.NDependency;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.command.NSearch;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLog;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NOptional;

public class PomTsonService {

    /**
     * A directory means pom.tson inside it, and a regular file is used as given; anything else
     * throws. Output folders are resolved against the file's parent directory.
     */
    public void build(NPath path) {
        NPath pomTsonFile=null;
        if(path.isDirectory()){
            pomTsonFile = path.resolve("pom.tson");
        }else if(path.isRegularFile()){
            pomTsonFile = path;
        }else{
            throw new NIllegalArgumentException(NMsg.ofC("missing pom.tson from path : %s",path));
        }

        PomTsonDocument d=loadPomTson(pomTsonFile).get();

        generatePom(d,pomTsonFile.parent());
    }

    /**
     * Each pom entry needs an at value, since the result of at() is evaluated directly.
     */
    public void generatePom(PomTsonDocument d, NPath folder){
        for (PomTsonDocument.Tom tom : d.toms()) {
            generatePom(tom, folder.resolve(tom.at().evalString()));
        }
    }

    public void dump(PomTsonDocument d){
        for (Map.Entry<String, Val> e : d.defs().entrySet()) {
            NOut.println(e.getKey()+": "+e.getValue());
        }
        for (PomTsonDocument.Tom tom : d.toms()) {
            NOut.println("tom id : "+tom.id());
            NOut.println("\tat : "+tom.at());
            NOut.println("\tparent : "+tom.parent());
            for (PomTsonDocument.TomDependency dependency : tom.dependencies()) {
                if(dependency instanceof PomTsonDocument.TomSingleDependency){
                    PomTsonDocument.TomSingleDependency dd=(PomTsonDocument.TomSingleDependency) dependency;
                    NOut.println("\tdep : "+dd.id());
                }else if(dependency instanceof PomTsonDocument.TomDependencyList){
                    PomTsonDocument.TomDependencyList li=(PomTsonDocument.TomDependencyList) dependency;
                    NOut.println("\tdep : "+li.listName()+" :: "+li.pattern());
                    for (Map.Entry<String, Val> ev : li.extraVars().entrySet()) {
                        NOut.println("\t\t"+ev.getKey()+" :: "+ev.getValue());
                    }
                }
            }
        }
    }

    /**
     * Parent goes through NId.get(...).orNull(), so a missing parent leaves it unset, while id,
     * name and description are set from evaluated values that may be null.
     */
    public void generatePom(PomTsonDocument.Tom d, NPath folder) {
        PomXmlDocument xml = new PomXmlDocument();
        xml.loadString(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><project xmlns=\"http://maven.apache.org/POM/4.0.0\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 http://maven.apache.org/xsd/maven-4.0.0.xsd\">\n" +
                        "    <modelVersion>4.0.0</modelVersion>\n" +
                        "</project>\n"
        );
        xml.setParent(NId.get(_evalString(d.parent())).orNull());
        xml.setId(NId.of(_evalString(d.id())));
        xml.setName(_evalString(d.name()));
        xml.setDescription(_evalString(d.description()));
        // props(true) returns a fresh map, so the defaults added below do not change the Tom's
        // cached properties.
        Map<String, Val> p = d.props(true);
        if (!p.containsKey("project.build.sourceEncoding")) {
            // The constant needs no variables, so its mapper returns null for every name.
            p.put("project.build.sourceEncoding", new StringVal(NElement.ofString("UTF-8"), s -> null));
        }
        // "java" is resolved through the full Tom chain, so either the Tom's or the document's
        // defines can supply it.
        Val javaVal = d.getVarsMapper().apply("java");
        String javaVersion = null;
        if (javaVal != null) {
            if (javaVal instanceof StringVal) {
                javaVersion = javaVal.evalString();
            } else {
                javaVersion = javaVal.raw().asStringValue().get();
            }
        }
        // Source and target are set only when not already given. For java 8 both become "1.8",
        // while a value like 17 is passed unchanged.
        if (!p.containsKey("maven.compiler.source")) {
            if (javaVersion != null) {
                if (javaVersion.equals("8")) {
                    javaVersion = "1.8";
                }
                p.put("maven.compiler.source", new StringVal(NElement.ofString(javaVersion), s1 -> null));
            }
        }
        if (!p.containsKey("maven.compiler.target")) {
            if (javaVersion != null) {
                if (javaVersion.equals("8")) {
                    javaVersion = "1.8";
                }
                p.put("maven.compiler.target", new StringVal(NElement.ofString(javaVersion), s1 -> null));
            }
        }
        // Every property value must be a StringVal here, including inherited ones.
        for (Map.Entry<String, Val> e : p.entrySet()) {
            xml.setProperty(e.getKey(), ((StringVal) e.getValue()).evalString());
        }

        for (PomTsonDocument.TomDependency dependency : d.dependencies()) {
            if(dependency instanceof PomTsonDocument.TomSingleDependency){
                PomTsonDocument.TomSingleDependency dd=(PomTsonDocument.TomSingleDependency) dependency;
                String s = _evalString(dd.id());
                System.out.println(s);
                NDependency dep=NDependency.of(_evalString(dd.id()));
                // A dependency is added unless it is marked ifPresent and the search misses it.
                if(!dd.tryImport() || dependencyExists(dep,true)) {
                    xml.addDependency(dep);
                }
            }else if(dependency instanceof PomTsonDocument.TomDependencyList){
                PomTsonDocument.TomDependencyList dd=(PomTsonDocument.TomDependencyList) dependency;
                // Each converted item is evaluated as an array, so one list item can expand into
                // several dependency ids.
                for (StringVal value : dd.valuesConverted()) {
                    for (String s : _evalStringArr(value)) {
                        NDependency dep=NDependency.of(s);
                        if(!dd.tryImport() || dependencyExists(dep,true)) {
                            xml.addDependency(dep);
                        }
                    }
                }
            }
        }

        for (PomTsonDocument.TomBuildPlugin v : d.buildPlugins()) {
            xml.addBuildPlugin(v.toBuildPluginInfo());
        }
        // mkdirs ensures the target folder exists before pom.xml is written.
        xml.store(folder.mkdirs().resolve("pom.xml"));
    }

    /**
     * Optional dependencies, and those with a blank group or artifact or a version that is not a
     * single value, count as present without a search. Otherwise any search result means found,
     * and a miss is logged when log is true.
     */
    public boolean dependencyExists(NDependency dep, boolean log){
        if(dep.isOptional()){
            return true;
        }
        if(NBlankable.isBlank(dep.groupId()) || NBlankable.isBlank(dep.artifactId()) || !dep.version().isSingleValue()){
            return true;
        }
        boolean f = NSearch.of(dep.toId()).getResultDefinitions().findAny().isPresent();
        if(!f){
            if(log) {
                NLog.ofScoped(getClass()).log(NMsg.ofC("Dependency Not Found %s", dep));
            }
        }
        return f;
    }

    /**
     * A null value yields no entries, so it adds no dependencies.
     */
    private String[] _evalStringArr(StringVal sv) {
        if (sv == null) {
            return new String[0];
        }
        return sv.evalArray();
    }

    private String _evalString(StringVal sv) {
        if (sv == null) {
            return null;
        }
        return sv.evalString();
    }

    /**
     * Repeats the directory-to-pom.tson step so it can be called directly. The result is always
     * present, and errors while reading propagate as exceptions.
     */
    public NOptional<PomTsonDocument> loadPomTson(NPath path){
        if(path.isDirectory()){
            path=path.resolve("pom.tson");
        }
        PomTsonDocument d=new PomTsonDocument();
        d.load(path);
        return NOptional.of(d);
    }
}
