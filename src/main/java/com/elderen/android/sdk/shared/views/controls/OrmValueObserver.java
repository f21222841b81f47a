package com.elderen.android.sdk.shared.views.controls;

/**
 * Entity observer.
 *
 * @param <T> the type parameter
 */
public interface OrmValueObserver<T> {

    /**
     * On change.
     *
     * @param oldValue the old value
     * @param newValue the new value
     */
    public void onChange(T oldValue, T newValue);
}
