/*
 * Turns a parsed element tree into a NopsConfigFile. parseProjects walks the top-level children,
 * and _fillRootCommand sends each named one to a filler for projects, env, gitUserSynonyms or
 * opsets, all of which add to the same NopsConfigFile instance. Project entries go through
 * parseProjectBuildInfo, which only accepts github(...) uplets and builds an NProject from
 * positional strings, bare flags and named options read by the parseSingle* and parseStringList
 * helpers. Any element of an unexpected shape or name raises NIllegalArgumentException instead of
 * being skipped, so one bad entry aborts the whole parse.
 */
package net.obnevex.nops.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.obnevex.nops.box.prj.NProjects;
import net.obnevex.nops.module.git.Synonym;
import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NListContainerElement;
import net.obnevex.nuts.elem.NNamedElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.elem.NUpletElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NAssert;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NStringUtils;

public class ProjectParser {

    /**
     * Returns the element's name, or null when it is unnamed; callers put it in error text, so
     * unnamed elements show as "null" there.
     */
    private String resolveName(NElement ci) {
        if (ci.isNamed()) {
            return ci.asNamed().get().name().orNull();
        }
        return null;
    }

    /**
     * Reads the element through parseStringList and hands the list, together with the element's
     * name, to NOptional.ofNamedSingleton, returning its value via get().
     */
    private String parseSingleString(NElement ce) {
        return NOptional.ofNamedSingleton(parseStringList(ce), resolveName(ce)).get();
    }

    private String parseSingleStringOrNumber(NElement ce) {
        if (ce.isPair()) {
            NElement v = ce.asPair().get().value();
            if (v.isAnyString()) {
                return v.asStringValue().get();
            }
            if (v.isNull()) {
                return null;
            }
            if (v.isNumber()) {
                return String.valueOf(v.asNumberValue().get());
            }
        } else if (ce.isNamedUplet() && ce.asUplet().get().children().size() == 1) {
            NElement v = ce.asUplet().get().children().get(0);
            if (v.isAnyString()) {
                return v.asStringValue().get();
            }
            if (v.isNull()) {
                return null;
            }
            if (v.isNumber()) {
                return String.valueOf(v.asNumberValue().get());
            }
        }

        throw new NIllegalArgumentException(NMsg.ofC("invalid " + resolveName(ce) + " param, invalid type, got %s", ce));
    }

    /**
     * Accepts the value of a pair, as in compileOrder:12, or the lone child of a named uplet, as
     * in compileOrder(12). Strings go through NLiteral, so "12" gives 12 while a string that is
     * not an integer gives null rather than an error; a null value also gives null. Any other
     * value type, or an uplet with zero or several children, falls through to the exception.
     */
    private Integer parseSingleInt(NElement ce) {
        if (ce.isPair()) {
            NElement v = ce.asPair().get().value();
            if (v.isAnyString()) {
                return NLiteral.of(v.asStringValue().get()).asInt().orNull();
            }
            if (v.isNull()) {
                return null;
            }
            if (v.isNumber()) {
                return NLiteral.of(v.asNumberValue().get()).asInt().orNull();
            }
        } else if (ce.isNamedUplet() && ce.asUplet().get().children().size() == 1) {
            NElement v = ce.asUplet().get().children().get(0);
            if (v.isAnyString()) {
                return NLiteral.of(v.asStringValue().get()).asInt().orNull();
            }
            if (v.isNull()) {
                return null;
            }
            if (v.isNumber()) {
                return NLiteral.of(v.asNumberValue().get()).asInt().orNull();
            }
        }

        throw new NIllegalArgumentException(NMsg.ofC("invalid " + resolveName(ce) + " param, invalid type, got %s", ce));
    }

    /**
     * Same shapes as parseSingleInt plus a bare name, which counts as true, so doNotCompile alone
     * and doNotCompile:true agree. Strings are read by NLiteral and yield null when they are not a
     * boolean; numbers are not accepted and reach the exception.
     */
    private Boolean parseSingleBoolean(NElement ce) {
        if (ce.isName()) {
            return true;
        }
        if (ce.isPair()) {
            NElement v = ce.asPair().get().value();
            if (v.isAnyString()) {
                return NLiteral.of(v.asStringValue().get()).asBoolean().orNull();
            }
            if (v.isNull()) {
                return null;
            }
            if (v.isBoolean()) {
                return NLiteral.of(v.asBooleanValue().get()).asBoolean().orNull();
            }
        } else if (ce.isNamedUplet() && ce.asUplet().get().children().size() == 1) {
            NElement v = ce.asUplet().get().children().get(0);
            if (v.isAnyString()) {
                return NLiteral.of(v.asStringValue().get()).asBoolean().orNull();
            }
            if (v.isNull()) {
                return null;
            }
            if (v.isBoolean()) {
                return NLiteral.of(v.asBooleanValue().get()).asBoolean().orNull();
            }
        }

        throw new NIllegalArgumentException(NMsg.ofC("invalid " + resolveName(ce) + " param, invalid type, got %s", ce));
    }

    /**
     * Collects, in order, every child of any element that converts to a list container; an empty
     * container gives an empty list. Children are tested with isString, not the isAnyString used
     * by the other readers, and the first child that fails is named in the error. An element with
     * no list form throws as a whole.
     */
    private List<String> parseStringList(NElement ce) {
        List<String> tags = new ArrayList<>();
        NOptional<NListContainerElement> lec = ce.toListContainer();
        if (lec.isPresent()) {
            for (NElement cii : lec.get().children()) {
                if (cii.isString()) {
                    tags.add(cii.asStringValue().get());
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("invalid " + resolveName(ce) + " param, invalid type, got %s", cii));
                }
            }
            return tags;
        }
        throw new NIllegalArgumentException(NMsg.ofC("invalid " + resolveName(ce) + " param, invalid type, got %s", ce));
    }

    /**
     * Builds a GITHUB NProject from a github(...) uplet whose children come in three forms: bare
     * names are flags, plain strings are the positional url then local path, and named pairs or
     * uplets are options. Children are read left to right, and later ones overwrite earlier
     * settings.
     */
    private NProject parseProjectBuildInfoAsGithub(NUpletElement child) {
        NUpletElement e = child.asUplet().get();
        NAssert.requireEquals(e.name().orNull(), "github", "command");
        String gitUrl = null;
        String localPath = null;
        String mvnDeploy = null;
        Integer compileOrder = null;
        Boolean doNotCompile = null;
        Set<String> tags = new HashSet<>();
        for (NElement ci : e.children()) {
            // Only doNotCompile is a valid flag; any other bare name is rejected.
            if (ci.isName()) {
                switch (ci.asStringValue().get()) {
                    case "doNotCompile": {
                        doNotCompile = true;
                        break;
                    }
                    default: {
                        throw new NIllegalArgumentException(NMsg.ofC("invalid flag param, got %s", ci));
                    }
                }
            } else if (ci.isString()) {
                // first plain string is the url, second one the local path
                if (gitUrl == null) {
                    gitUrl = ci.asStringValue().get();
                } else {
                    if (localPath == null) {
                        localPath = ci.asStringValue().get();
                    } else {
                        throw new NIllegalArgumentException(NMsg.ofC("invalid git param, both gitUrl and localPath are defined, got %s", ci));
                    }
                }
            } else if (ci.isNamedPair() || ci.isNamedUplet()) {
                // Named options override positional values read so far: in github("a/b",
                // url:"c/d") the url ends as "c/d". A positional string after url:... fills
                // localPath, since gitUrl is already set.
                String name = resolveName(ci);
                switch (name) {
                    case "tag": {
                        // tag may appear several times; values accumulate in the set, so repeated
                        // raw values collapse.
                        tags.addAll(parseStringList(ci));
                        break;
                    }
                    case "mvnDeploy": {
                        mvnDeploy = parseSingleString(ci);
                        break;
                    }
                    case "compileOrder": {
                        compileOrder = parseSingleInt(ci);
                        break;
                    }
                    case "doNotCompile": {
                        doNotCompile = parseSingleBoolean(ci);
                        break;
                    }
                    case "url": {
                        gitUrl = parseSingleString(ci);
                        break;
                    }
                    case "path": {
                        localPath = parseSingleString(ci);
                        break;
                    }
                    default: {
                        throw new NIllegalArgumentException(NMsg.ofC("invalid git param, got %s", ci));
                    }
                }
            } else {
                throw new NIllegalArgumentException(NMsg.ofC("invalid git param, got %s", ci));
            }
        }
        // localPath may stay null, but a url is required, given either positionally or as url:.
        if (gitUrl == null) {
            throw new NIllegalArgumentException(NMsg.ofC("missing git url"));
        }
        String url = gitUrl;
        String id;
        // a bare name refers to the default github account, "owner/name" to any github repository
        if (url.startsWith("git@")) {
            id = url.substring(url.lastIndexOf("/") + 1, url.endsWith(".git") ? url.length() - ".git".length() : url.length());
        } else if (url.indexOf('/') < 0) {
            // A bare name such as "tool" keeps "tool" as id and is expanded to an SSH url under
            // the fixed account in the string below.
            id = url;
            url = "git@github.com:example-user/" + url + ".git";
        } else {
            id = url.substring(url.lastIndexOf("/") + 1);
            url = "git@github.com:" + url + ".git";
        }
        // The id doubles as the last segment of the path given to NProject, joined after localPath
        // with "/" by NStringUtils.pjoin.
        NProject projectBuildInfo = new NProject(ProjectType.GITHUB, ProjectKind.UNKNOWN, true, id, NStringUtils.pjoin("/", localPath, id),
                url, "<parsed>"
        );
        // Blank tags are dropped and the rest normalized by NProjects.uniformTag before being
        // added.
        projectBuildInfo.tags.addAll(
                tags.stream().filter(x -> !NBlankable.isBlank(x)).map(x -> NProjects.uniformTag(x)).collect(Collectors.toList())
        );
        projectBuildInfo.mvnDeploy = mvnDeploy;
        projectBuildInfo.compileOrder = compileOrder;
        // A doNotCompile that was never set (null) becomes false.
        projectBuildInfo.doNotCompile = doNotCompile != null && doNotCompile;
        return projectBuildInfo;
    }

    /**
     * Accepts an object or array whose children are root commands, or a single root command such
     * as a lone env(...); every child goes into the same NopsConfigFile.
     */
    public NopsConfigFile parseProjects(NElement parsed) {
        NopsConfigFile m = new NopsConfigFile();
        if (parsed.isObject()) {
            for (NElement child : parsed.asObject().get().children()) {
                _fillRootCommand(m, child);
            }
        } else if (parsed.isArray()) {
            for (NElement child : parsed.asArray().get().children()) {
                _fillRootCommand(m, child);
            }
        } else {
            _fillRootCommand(m, parsed);
        }
        return m;
    }

    /**
     * Dispatches on the element name; unnamed elements and names other than projects, env,
     * gitUserSynonyms and opsets all reach the exception, and each recognised case returns before
     * it.
     */
    private void _fillRootCommand(NopsConfigFile m, NElement child) {
        if (child.isNamed()) {
            NNamedElement named = child.asNamed().get();
            String name = named.name().orNull();
            if (name != null) {
                switch (name) {
                    case "projects": {
                        _fillProjects(m, child);
                        return;
                    }
                    case "env": {
                        _fillEnv(m, child);
                        return;
                    }
                    case "gitUserSynonyms": {
                        _fillGitUserSynonyms(m, child);
                        return;
                    }
                    case "opsets": {
                        _fillOpsets(m, child);
                        return;
                    }
                }
            }
        }
        throw new NIllegalArgumentException(NMsg.ofC("expect projects|env, got %s", child));
    }

    /**
     * env may be an object, array or uplet; in each form every child must be a pair, and its key
     * and value are read as strings into m.env. The three branches differ only in how the children
     * are obtained.
     */
    private void _fillEnv(NopsConfigFile m, NElement envNode) {
        if (envNode.isNamedObject()) {
            for (NElement child : envNode.asObject().get().children()) {
                if (child.isPair()) {
                    NPairElement p = child.asPair().get();
                    m.env.put(p.key().asStringValue().get(), p.value().asStringValue().get());
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect pair, got %s", child));
                }
            }
        } else if (envNode.isNamedArray()) {
            for (NElement child : envNode.asArray().get().children()) {
                if (child.isPair()) {
                    NPairElement p = child.asPair().get();
                    m.env.put(p.key().asStringValue().get(), p.value().asStringValue().get());
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect pair, got %s", child));
                }
            }
        } else if (envNode.isNamedUplet()) {
            for (NElement child : envNode.asUplet().get().children()) {
                if (child.isPair()) {
                    NPairElement p = child.asPair().get();
                    m.env.put(p.key().asStringValue().get(), p.value().asStringValue().get());
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect pair, got %s", child));
                }
            }
        } else {
            throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", envNode));
        }
    }

    /**
     * Each child of an object or array form must be a named uplet such as github(...), which is
     * parsed by parseProjectBuildInfo and appended in order.
     */
    private void _fillProjects(NopsConfigFile m, NElement projectsNode) {
        if (projectsNode.isNamedObject()) {
            for (NElement child : projectsNode.asObject().get().children()) {
                if (child.isNamedUplet()) {
                    m.projects.add(parseProjectBuildInfo(child.asUplet().get()));
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
                }
            }
        } else if (projectsNode.isNamedArray()) {
            for (NElement child : projectsNode.asArray().get().children()) {
                if (child.isNamedUplet()) {
                    m.projects.add(parseProjectBuildInfo(child.asUplet().get()));
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
                }
            }
        } else if (projectsNode.isNamedUplet()) {
            m.projects.add(parseProjectBuildInfo(projectsNode.asUplet().get()));
        } else {
            throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", projectsNode));
        }
    }

    /**
     * Each string child is parsed by Synonym.of and always registered in m.gitUserSynonyms; only
     * children carrying an annotation named active also add the synonym's id to
     * m.activeGitUserSynonyms. Object and array forms share one loop through asListContainer,
     * while uplets use their own.
     */
    private void _fillGitUserSynonyms(NopsConfigFile m, NElement synonymsNode) {
        if (synonymsNode.isNamedObject() || synonymsNode.isNamedArray()) {
            for (NElement child : synonymsNode.asListContainer().get().children()) {
                if (child.isAnyString()) {
                    Synonym s = Synonym.of(child.asStringValue().get()).get();
                    m.gitUserSynonyms.addSynonym(s);
                    if (child.annotations().stream().anyMatch(x -> x.name().equals("active"))) {
                        m.activeGitUserSynonyms.add(s.id());
                    }
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
                }
            }
        } else if (synonymsNode.isNamedUplet()) {
            for (NElement child : synonymsNode.asUplet().get().children()) {
                if (child.isAnyString()) {
                    Synonym s = Synonym.of(child.asStringValue().get()).get();
                    m.gitUserSynonyms.addSynonym(s);
                    if (child.annotations().stream().anyMatch(x -> x.name().equals("active"))) {
                        m.activeGitUserSynonyms.add(s.id());
                    }
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
                }
            }
        } else {
            throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", synonymsNode));
        }
    }

    /**
     * Opset names are appended to m.opsets in the order given; every child must be a string.
     */
    private void _fillOpsets(NopsConfigFile m, NElement opsetsNode) {
        if (opsetsNode.isNamedObject() || opsetsNode.isNamedArray()) {
            for (NElement child : opsetsNode.asListContainer().get().children()) {
                if (child.isAnyString()) {
                    m.opsets.add(child.asStringValue().get());
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
                }
            }
        } else if (opsetsNode.isNamedUplet()) {
            for (NElement child : opsetsNode.asUplet().get().children()) {
                if (child.isAnyString()) {
                    m.opsets.add(child.asStringValue().get());
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
                }
            }
        } else {
            throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", opsetsNode));
        }
    }


    /**
     * Only uplets named github are parsed; orElse("") keeps an absent name out of the switch,
     * which would throw NullPointerException on null, so such input reaches the error below
     * instead.
     */
    public NProject parseProjectBuildInfo(NUpletElement child) {
        if (child.isNamedUplet()) {
            NUpletElement e = child.asUplet().get();
            switch (e.name().orElse("")) {
                case "github": {
                    return parseProjectBuildInfoAsGithub(child);
                }
            }
        }
        throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
    }
}
