/*
 * Filled by ProjectParser.parseProjects for one file; NopsConf sets its env into NOps and collects
 * its projects and opsets across files in file-name order.
 */
package net.obnevex.nops.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obnevex.nops.module.git.Synonyms;

/**
 * content of one config file
 */
public class NopsConfigFile {
    public Map<String, String> env = new LinkedHashMap<>();
    public List<NProject> projects = new ArrayList<>();
    public List<String> opsets = new ArrayList<>();
    public Synonyms gitUserSynonyms = new Synonyms();
    public Set<String> activeGitUserSynonyms = new LinkedHashSet<>();
}
