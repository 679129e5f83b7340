package net.obnevex.nops.api;

/**
 * marker of a box: an API that actions call.
 */
public interface NOpsBox {
}
