package com.elderen.android.sdk.shared.utils;

import org.apache.commons.lang3.reflect.FieldUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * The class given as the first type argument in the nearest generic superclass of the
     * object's class, e.g. OrmCustomerOrder for a fragment extending OrmGridFragment of it; null
     * when no superclass names one.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> getGenericClass(Object object) {
        Class<?> clazz = object.getClass();
        while (clazz != null && clazz != Object.class) {
            Type type = clazz.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) type).getActualTypeArguments()[0];
                if (argument instanceof Class) return (Class<T>) argument;
                if (argument instanceof ParameterizedType)
                    return (Class<T>) ((ParameterizedType) argument).getRawType();
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    /**
     * Fields of the class and its superclasses that carry the annotation.
     */
    public static List<Field> getFieldsListWithAnnotation(Class<?> clazz, Class<? extends Annotation> annotationClass) {
        return FieldUtils.getFieldsListWithAnnotation(clazz, annotationClass);
    }
}
