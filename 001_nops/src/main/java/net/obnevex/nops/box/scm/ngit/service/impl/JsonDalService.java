/*
 * Reads per-date statistics from a JSON file in the application configuration folder. The file
 * name is the repository name, then this instance's id, then ".json". Both methods build the same
 * path, so they refer to one file only while the id stays unchanged.
 */
package net.obnevex.nops.box.scm.ngit.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.obnevex.nops.box.scm.ngit.model.DateStats;
import net.obnevex.nops.box.scm.ngit.model.RepositoryModel;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.elem.NElementParser;
import net.obnevex.nuts.io.NPath;

public class JsonDalService {
    /**
     * The id is random for each instance, so two instances look for different files for the same
     * repository unless setId gives them the same id.
     */
    private UUID id = UUID.randomUUID();

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public List<DateStats> parseJson(RepositoryModel repositoryModel) {
        String jsonName = repositoryModel.getRepository() + getId() + ".json";
        NPath repoJSON = NApp.of().getConfFolder().resolve(jsonName);

        // A path that is missing or not a regular file gives an empty list rather than an error.
        // Both branches return a mutable ArrayList.
        if (repoJSON.isRegularFile()) {
            return new ArrayList<>(Arrays.asList(NElementParser.ofJson().parse(repoJSON, DateStats[].class)));
        }
        return new ArrayList<>();
    }

    public NPath findPath(RepositoryModel repositoryModel) {
        return NApp.of().getConfFolder().resolve(repositoryModel.getRepository() + getId() + ".json");
    }
}
