/*
 * The base for observables tied to one key of a target object, with the target held through a weak
 * reference. notifyChanged posts delivery to the handler. Key-value observers receive the target
 * and key along with the old and new values, and other observers receive only the two values.
 */
package com.elderen.android.sdk.shared.views.controls;

import java.lang.ref.WeakReference;

public abstract class OrmKeyValueObservable<T, K> extends OrmValueObservable<K, OrmKeyValueObserver<T, K>> {
    /**
     * A weak reference, so the observable does not keep its target alive; once the target is
     * collected, notifications are dropped.
     */
    private WeakReference<T> objectRef;
    private String key;

    public OrmKeyValueObservable(T object, String key) {
        super(null);
        objectRef = new WeakReference<>(object);
        this.key = key;
    }

    WeakReference<T> getObjectRef() {
        return objectRef;
    }

    String getKey() {
        return key;
    }

    @Override
    public final void notifyChanged(K oldValue, K newValue) {
        // With no observers, nothing is posted.
        if (getObservers() == null || getObservers().isEmpty())
            return;
        getHandler().post(() -> {
            // The target is read when the posted task runs, not when the change happened.
            T object = objectRef.get();
            if (object != null) {
                for (OrmValueObserver<K> observer : getObservers()) {
                    if (observer != null) {
                        // Key-value observers must get the four-argument call because their
                        // two-argument onChange throws.
                        if(observer instanceof OrmKeyValueObserver) {
                            ((OrmKeyValueObserver<T, K>)observer).onChange(object, key, oldValue, newValue);
                        } else {
                            observer.onChange(oldValue, newValue);
                        }
                    }
                }
            }
        });
    }
}
