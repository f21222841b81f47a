package com.elderen.android.sdk.core.database.annotations;

import com.elderen.android.sdk.core.models.core.OrmObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Retention is RUNTIME so the settings can be read by reflection. By default a model has no
 * owners, is persisted and is not virtual.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ModelConfig {
    /**
     * Владельцы
     *
     * @return массив типов моделей-владельцев
     */
    Class<? extends OrmObject>[] owners() default {};

    /**
     * Признак сохранения экземпляра
     *
     * @return Признак сохранения
     */
    boolean persist() default true;

    /**
     * Признак виртуальности класса
     *
     * @return Признак виртуальности класса
     */
    boolean virtual() default false;
}
