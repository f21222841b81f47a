package com.elderen.android.sdk.shared.views.controls;

import android.os.Handler;
import android.os.Looper;

import com.elderen.android.sdk.core.types.OrmObservable;

import java.lang.ref.WeakReference;

/**
 * Entity observable.
 *
 * @param <T> the type parameter
 * @param <K> the type parameter
 */
public class OrmValueObservable<T, K extends OrmValueObserver<T>> extends OrmObservable<K> {

    /**
     * Created lazily on the main looper, so every notification runs on the UI thread.
     */
    private Handler handler;

    /**
     * The Entity reference.
     */
    private WeakReference<T> ref;

    /**
     * Instantiates a new Entity observable.
     *
     * @param initialValue the initial value
     */
    public OrmValueObservable(T initialValue) {
        // The value is held only weakly. Once nothing else references it, it may be collected and
        // get returns null.
        if (initialValue != null) {
            ref = new WeakReference<>(initialValue);
        }
    }

    /**
     * Gets handler.
     *
     * @return the handler
     */
    protected Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        return handler;
    }

    /**
     * Set.
     *
     * @param newValue the new value
     */
    public void set(T newValue) {
        T oldValue = null;

        // Setting null drops the reference and always reports the old value as null, even if one
        // was held.
        if (newValue != null) {
            if (ref != null) {
                oldValue = ref.get();
            }
            ref = new WeakReference<>(newValue);
        } else {
            ref = null;
        }

        notifyChanged(oldValue, newValue);
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public T get() {
        if (ref != null) {
            return ref.get();
        }

        return null;
    }

    public void notifyChanged(T oldValue, T newValue) {
        if (getObservers() != null && !getObservers().isEmpty()) {
            // Observers are called later on the main thread, never inside set itself. The observer
            // list is read when the posted task runs.
            getHandler().post(() -> {
                for (K value : getObservers()) {
                    if (value != null) {
                        value.onChange(oldValue, newValue);
                    }
                }
            });
        }
    }
}
