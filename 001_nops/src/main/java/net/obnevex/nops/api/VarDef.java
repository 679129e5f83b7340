/*
 * Function that computes the value of a variable from its name.
 */
package net.obnevex.nops.api;

@FunctionalInterface
public interface VarDef<T> {
    T eval(String name);
}
