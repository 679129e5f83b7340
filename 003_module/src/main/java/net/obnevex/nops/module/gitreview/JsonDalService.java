/*
 * Reads a list of DateStats from a JSON file in the application's configuration folder, whose name
 * joins the repository, this instance's id and ".json". The id is random for each instance unless
 * setId replaces it, so two instances resolve different files for the same repository. findPath
 * returns the same path that parseJson reads.
 */
package net.obnevex.nops.module.gitreview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.obnevex.nops.module.gitreview.model.DateStats;
import net.obnevex.nops.module.gitreview.model.RepositoryModel;
import net.obnevex.nuts.app.NApp;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.io.NPath;

public class JsonDalService {
    public UUID getId() {
        return id;
    }

    private UUID id;

    public void setId(UUID id) {
        this.id = id;
    }

    /**
     * A missing file gives an empty list. The array read from the file is copied into an ArrayList
     * so callers can add to it.
     */
    public List<DateStats> parseJson(RepositoryModel repositoryModel){
        String JSONName = repositoryModel.getRepository()+getId()+".json";
        NPath repoJSON = NApp.of().confFolder().resolve(JSONName);
        if(repoJSON.isRegularFile()){
            return new ArrayList<>(Arrays.asList(NElementReader.ofJson().read(repoJSON, DateStats[].class)));
        }
        return new ArrayList<>();
    }

    public NPath findPath(RepositoryModel repositoryModel){
        return NApp.of().confFolder().resolve(repositoryModel.getRepository()+getId()+".json");
    }

    public JsonDalService(){
        this.id = UUID.randomUUID();
    }
}
