package net.obnevex.nops.api;

/**
 * marker of the classes that NOps generates around an opset.
 */
public interface NopsEnhanced {
}
