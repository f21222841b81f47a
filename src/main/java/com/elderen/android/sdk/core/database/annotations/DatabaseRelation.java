package com.elderen.android.sdk.core.database.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация, используемая для создания зависимых таблиц
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DatabaseRelation {
    /**
     * Сохраняет связанный дочерний объект в отдельной таблице
     *
     * @return Признак сохранения зависимого свойства
     */
    boolean persist() default false;

    /**
     * Класс дочерней таблицы
     *
     * @return класс зависимой модели
     */
    Class<?> relationClass();
}
