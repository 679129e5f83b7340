// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.reflect;

public interface NReflectProperty {
    String name();

    NReflectType propertyType();

    void write(Object instance, Object value);
}
