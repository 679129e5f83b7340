package net.obnevex.nops.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NOpsAction {
    String shortDescription() default "";

    String longDescription() default "";

    String label() default "";

    String[] dependsOn() default {};

    String[] tags() default {};

    /**
     * boolean expression that must hold for the action to be enabled
     */
    String onlyif() default "";
}
