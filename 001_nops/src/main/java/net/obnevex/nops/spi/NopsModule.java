package net.obnevex.nops.spi;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;

/**
 * service of a module that reads its own part of the configuration
 */
public interface NopsModule {
    /**
     * called for each config file, after {@link #onResetConfig()}
     */
    default void onLoadConfig(NPath file, NElement content) {
    }

    default void onLoadModule() {
    }

    default void onClassLoaderChanged() {
    }

    default void onResetConfig() {
    }
}
