/*
 * Annotation on an opset class; NOpsetDef treats a blank name as a request to use the simple class
 * name.
 */
package net.obnevex.nops.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NOpsetInfo {
    String name() default "";

    String shortDescription() default "";

    String folder() default "";

    boolean demo() default false;
}
