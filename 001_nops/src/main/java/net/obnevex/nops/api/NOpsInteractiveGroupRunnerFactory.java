package net.obnevex.nops.api;

import net.obnevex.nuts.concurrent.NScoredCallable;

/**
 * service that runs opsets for a user (console, desktop...)
 */
public interface NOpsInteractiveGroupRunnerFactory {
    NScoredCallable<Runnable> createTraceRunner(Runnable r);

    NScoredCallable<Runnable> createActionRunner(NOpsInteractiveGroupArgs args);
}
