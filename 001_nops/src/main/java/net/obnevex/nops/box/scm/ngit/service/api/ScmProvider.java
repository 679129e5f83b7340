package net.obnevex.nops.box.scm.ngit.service.api;

import java.time.LocalDate;
import java.util.function.Predicate;

import net.obnevex.nops.box.scm.ngit.model.DatesStats;
import net.obnevex.nops.box.scm.ngit.model.RepositoryModel;

public interface ScmProvider {

    DatesStats fetchInfo(LocalDate dayOne, LocalDate dayTwo, RepositoryModel model, Predicate<String> userFilter);

    void cleanup(RepositoryModel model);
}
