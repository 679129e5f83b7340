/*
 * Reads git user synonym settings from configuration elements into the shared NopsGitConf state.
 * onLoadConfig walks the top level of the config, whether it is an object, an array or a single
 * element, and hands each item to _fillRootCommand. Only a named entry gitUserSynonyms is acted
 * on; every other item is ignored. Its string children become Synonym groups registered in the
 * conf, and children annotated active also get their id recorded as active. onResetConfig empties
 * both collections so a later load starts fresh.
 */
package net.obnevex.nops.module.git.ext;

import net.obnevex.nops.module.git.NopsGitConf;
import net.obnevex.nops.module.git.Synonym;
import net.obnevex.nops.spi.NopsModule;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;

public class GitNopsModule implements NopsModule {

    @Override
    public void onLoadConfig(NPath f, NElement content) {
        if (content.isObject()) {
            for (NElement child : content.asObject().get().children()) {
                _fillRootCommand(child);
            }
        } else if (content.isArray()) {
            for (NElement child : content.asArray().get().children()) {
                _fillRootCommand(child);
            }
        } else {
            _fillRootCommand(content);
        }
    }

    @Override
    public void onLoadModule() {
        onClassLoaderChanged();
    }

    @Override
    public void onClassLoaderChanged() {
    }

    @Override
    public void onResetConfig() {
        // Both are cleared together so ids from an earlier load cannot stay active after their
        // groups are gone.
        NopsGitConf.of().getGitUserSynonyms().clear();
        NopsGitConf.of().getActiveGitUserSynonyms().clear();
    }

    /**
     * Named objects, named arrays and named uplets are read the same way, as a list of string
     * children. A non-string child, or any other node shape, aborts loading with an exception.
     */
    private void _fillGitUserSynonyms(NElement synonymsNode) {
        if (synonymsNode.isNamedObject() || synonymsNode.isNamedArray()) {
            for (NElement child : synonymsNode.asListContainer().get().children()) {
                if (child.isAnyString()) {
                    Synonym s = Synonym.of(child.asStringValue().get()).get();
                    NopsGitConf.of().getGitUserSynonyms().addSynonym(s);
                    // Only the presence of an annotation named active counts; its arguments are
                    // not inspected.
                    if(child.annotations().stream().anyMatch(x->x.name().equals("active"))) {
                        NopsGitConf.of().getActiveGitUserSynonyms().add(s.id());
                    }
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
                }
            }
        } else if (synonymsNode.isNamedUplet()) {
            for (NElement child : synonymsNode.asUplet().get().children()) {
                if (child.isAnyString()) {
                    Synonym s = Synonym.of(child.asStringValue().get()).get();
                    NopsGitConf.of().getGitUserSynonyms().addSynonym(s);
                    if(child.annotations().stream().anyMatch(x->x.name().equals("active"))) {
                        NopsGitConf.of().getActiveGitUserSynonyms().add(s.id());
                    }
                } else {
                    throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", child));
                }
            }
        } else {
            throw new NIllegalArgumentException(NMsg.ofC("expect command, got %s", synonymsNode));
        }
    }

    private void _fillRootCommand(NElement child) {
        // Unnamed elements and names other than gitUserSynonyms fall through the switch without
        // effect.
        if (child.isNamed()) {
            String name = child.asNamed().get().name().orNull();
            if (name != null) {
                switch (name) {
                    case "gitUserSynonyms": {
                        _fillGitUserSynonyms(child);
                        break;
                    }
                }
            }
        }
    }

}
