// Stand-in for net.obnevex.nuts (not to be had): written from this project's own calls.
package net.obnevex.nuts.reflect;

import java.util.List;

public interface NReflectType {
    String name();

    Class<?> javaType();

    Object newInstance();

    List<NReflectProperty> properties();
}
