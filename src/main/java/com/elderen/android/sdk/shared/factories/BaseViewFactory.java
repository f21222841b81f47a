package com.elderen.android.sdk.shared.factories;

import android.content.Context;
import android.content.res.Resources;

import com.elderen.android.sdk.ElderenPlatform;

/**
 * Base of the view factories: the application's resources, and copies for new adapters.
 */
public abstract class BaseViewFactory {

    protected static Context getContext() {
        return ElderenPlatform.instance().getContext();
    }

    protected static Resources getResources() {
        return getContext().getResources();
    }

    /**
     * A new factory of the same class, made through its no-argument constructor; subclasses copy
     * their own settings onto it.
     */
    @SuppressWarnings("unchecked")
    public <K> K copy() {
        try {
            java.lang.reflect.Constructor<? extends BaseViewFactory> constructor = getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            return (K) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot copy " + getClass().getName(), e);
        }
    }
}
