/*
 * Runtime field annotation that the register DAOs read through reflection: fields marked standart
 * are skipped there, dimension fields become grouping or matching columns, and resource fields are
 * summed.
 */
package com.elderen.android.sdk.core.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Property {
    /**
     * Стандартное свойство
     */
    boolean standart() default false;

    /**
     * Свойство является измерением регистра
     */
    boolean dimension() default false;

    /**
     * Свойство является ресурсом регистра
     */
    boolean resource() default false;
}
