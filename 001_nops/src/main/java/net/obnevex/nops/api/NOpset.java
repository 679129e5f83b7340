package net.obnevex.nops.api;

/**
 * marker of an opset: a class whose {@link NOpsAction} methods are the actions.
 * It needs a no-arg constructor and is found as a service.
 */
public interface NOpset {
}
