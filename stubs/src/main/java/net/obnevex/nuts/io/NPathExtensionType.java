// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.io;
public enum NPathExtensionType { SHORT, LONG }
