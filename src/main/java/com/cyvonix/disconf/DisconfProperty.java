package com.cyvonix.disconf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention is needed because DisconfProperties reads these annotations by reflection. A
 * blank fieldName keeps the value out of DisClientConfig.
 */
@Target(value = {ElementType.FIELD})
@Retention(value = RetentionPolicy.RUNTIME)
public @interface DisconfProperty {

    /**
     * disconf client config property
     *
     * @return
     */
    String fieldName() default "";

    /**
     * disconf name
     *
     * @return
     */
    String disconfName();

    /**
     * default value
     *
     * @return
     */
    String defaultValue() default "";
}
