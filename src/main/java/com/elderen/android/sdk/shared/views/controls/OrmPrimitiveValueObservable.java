/*
 * Wraps an initial value in an OrmValueObservable observed by plain OrmValueObserver instances.
 */
package com.elderen.android.sdk.shared.views.controls;

public class OrmPrimitiveValueObservable<T> extends OrmValueObservable<T, OrmValueObserver<T>> {
    public OrmPrimitiveValueObservable(T initialVal) {
        super(initialVal);
    }
}
