package net.obnevex.nops.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.PARAMETER, ElementType.FIELD})
public @interface NOpsParam {
    /**
     * parameter name
     */
    String value() default "";

    String shortDescription() default "";

    String longDescription() default "";

    /**
     * TSON text of the selectable values, a literal or a method call such as findProjects()
     */
    String selectableValues() default "";

    /**
     * TSON text of the initial value, a literal or a method call
     */
    String initialValue() default "";

    Class<?> preferredType() default Object.class;
}
