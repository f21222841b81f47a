/*
 * A read-only observable whose value a subclass computes in get(); any call to set throws
 * UnsupportedOperationException.
 */
package com.elderen.android.sdk.shared.views.controls;

public abstract class OrmComputedObservable<T> extends OrmValueObservable<T, OrmValueObserver<T>> {
    public OrmComputedObservable() {
        super(null);
    }

    @Override
    public abstract T get();

    @Override
    public void set(T newValue) {
        throw new UnsupportedOperationException("Computed value cannot be set!");
    }
}
