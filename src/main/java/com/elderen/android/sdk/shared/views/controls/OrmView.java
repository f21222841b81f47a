package com.elderen.android.sdk.shared.views.controls;

import android.view.View;

import com.elderen.android.sdk.shared.views.formatters.OrmValueFormatter;

import io.reactivex.Completable;

/**
 * Orm view.
 *
 * @param <T> the type parameter of the value
 * @param <V> the type parameter of the view
 */
public interface OrmView<T, V extends View> {

    /**
     * Register.
     *
     * @param <K>       the type parameter
     * @param register  the register
     * @param observer  the observer
     * @param formatter the formatter
     */
    public <K extends OrmValueObserver<T>> void register(OrmValueObservable<T, K> register, OrmValueObserver<T> observer, OrmValueFormatter<T> formatter);

    /**
     * Gets controller.
     *
     * @return the controller
     */
    public OrmViewController<T, V> getController();

    /**
     * Gets value.
     *
     * @return the value
     */
    public T getValue();

    /**
     * Returns a deferred re-apply of the observed value to the view. Nothing happens until the
     * caller subscribes.
     */
    public Completable refresh();
}
