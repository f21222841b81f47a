/*
 * An observer that receives the changed object and key as well as the old and new values. The
 * two-argument onChange is final and always throws, so subclasses must implement the four-argument
 * form. getKey returns null unless it is overridden.
 */
package com.elderen.android.sdk.shared.views.controls;

public abstract class OrmKeyValueObserver<T, K> implements OrmValueObserver<K> {
    public abstract void onChange(T object, String key, K oldValue, K newValue);

    @Override
    public final void onChange(K oldValue, K newValue) {
        throw new UnsupportedOperationException("instead onChange(Object,Object), use key-value implementation onChange(Object,Object,Object)");
    }

    public String getKey() {
        return null;
    }
}
