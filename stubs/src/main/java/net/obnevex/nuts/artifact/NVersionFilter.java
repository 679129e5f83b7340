// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.artifact;
public interface NVersionFilter { boolean acceptVersion(NVersion v); }
